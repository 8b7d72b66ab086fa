package de.brivoto.clippanel

data class Category(val id: String, var name: String, var sensitive: Boolean, var color: Int)

/** A subcategory of one category. */
data class Group(val id: String, val categoryId: String, var name: String)

/**
 * kind is "text" or "totp"; a TOTP entry keeps its otpauth URI in text. expires > 0 marks a
 * verification code that is removed at that time.
 */
data class Entry(
    val id: String,
    var categoryId: String,
    var groupId: String?,
    var title: String,
    var text: String,
    var pinned: Boolean = false,
    var lastUsed: Long = 0L,
    var kind: String = "text",
    var expires: Long = 0L,
) {
    val isTotp: Boolean get() = kind == "totp"

    /** The parsed secret of a TOTP entry; null for text entries. */
    val totp: TotpSpec? get() = if (isTotp) Totp.parse(text) else null
}
