package co.evbedex.alaska.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * Keys for the Wi-Fi secret exchange with a director (see LRCrypto): P-256, as the 32-byte
 * coordinates written over BLE show.
 */
object CryptoUtils {

    /** A fresh key pair for one BLE session: first is the public key, second the private key. */
    @JvmStatic
    fun generateECDSAKeyPair(): Pair<PublicKey, PrivateKey> {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = generator.generateKeyPair()
        return Pair(keyPair.public, keyPair.private)
    }

    /** The public key the cloud provisioned for a device: Base64 X.509 (PEM armour allowed). */
    @JvmStatic
    fun makeECPublicKey(key: String?): ECPublicKey {
        val base64 = key!!.replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val spec = X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT))
        return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
    }
}
