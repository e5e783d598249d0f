package com._1c.license.activator.crypt;

import com._1c.license.activator.data.LicenseRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks the signature of a licence request with the licensor's public key.
 */
public final class DigestValidator {

    private final String publicKey;

    /**
     * @param publicKey the Base64 text of an X.509 RSA public key
     */
    public DigestValidator(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @param request the signed request
     * @param sign the signature
     * @return whether {@code sign} is a SHA256withRSA signature of the request's serialized bytes
     * @throws CryptException when the key or the signature is refused
     * @throws StreamException when the request can't be written
     */
    public boolean validate(LicenseRequest request, byte[] sign) {
        try {
            // The key is decoded and parsed on every call. Text that is not valid Base64 throws
            // IllegalArgumentException, which is caught below along with key errors.
            PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            // The signed bytes are the Java serialization of the whole request. Any change to a
            // field, a field's class or a serialVersionUID changes them, and the check then fails.
            signature.update(serialize(request));
            // A signature of the wrong form may throw SignatureException instead of returning
            // false. Both outcomes end as CryptException.
            return signature.verify(sign);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptException("Cannot check the license signature", e);
        }
    }

    private static byte[] serialize(LicenseRequest request) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        } catch (IOException e) {
            // A field value that is not Serializable makes writeObject throw an IOException,
            // reported here.
            throw new StreamException("Cannot write the license request", e);
        }
        return bytes.toByteArray();
    }
}
