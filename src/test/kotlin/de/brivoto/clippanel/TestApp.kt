package de.brivoto.clippanel

/** Robolectric uses Test<AppName> as the application: the host's key store comes first. */
class TestApp : App() {
    override fun onCreate() {
        stubs.AndroidKeyStore.install()
        super.onCreate()
    }
}
