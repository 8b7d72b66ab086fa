package de.brivoto.clippanel

import androidx.appcompat.app.AppCompatActivity

/** Categories, subcategories and entries. */
class ManageActivity : AppCompatActivity()
