// Stand-in for androidx.security.crypto: Robolectric has no keystore, so nothing is encrypted.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

class MasterKey {
    class Builder(context: Context) {
        fun b() = this
        fun build() = MasterKey()
    }
}

class EncryptedSharedPreferences private constructor(prefs: SharedPreferences) : SharedPreferences by prefs {
    companion object {
        /**
         * Ignores masterKey and always opens the plain file encrypted_prefs.
         */
        fun create(context: Context, masterKey: MasterKey) =
            EncryptedSharedPreferences(context.getSharedPreferences("encrypted_prefs", Context.MODE_PRIVATE))
    }
}
