/*
 * Produces the DER-encoded CMS signed data for a code directory, and an upper bound of its length.
 * The constructor reads the certificate chain once. sign uses the chain's first certificate as the
 * signer and embeds the whole chain. When the context is time stamping, it then adds the server's
 * token to the signer info. Key store and CMS failures become SigningException.
 */
package com.install4j.codesign.macos;

import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SigningContext;
import com.install4j.codesign.SigningException;
import com.install4j.signing.KeystoreException;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Makes the CMS blob of a code signature: a detached signature over the code directory with the
 * key store's certificate chain, time stamped when the context has servers.
 */
public class CmsSigner {
    /**
     * Room for the signer info with its attributes and a signature of up to 4096 bits.
     */
    private static final int SIGNER_INFO_SIZE = 2048;
    /**
     * Room for a time stamp token, which carries the time stamp server's certificates.
     */
    private static final int TIMESTAMP_SIZE = 10240;

    private final CertificateSource certificateSource;
    private final CodeSigningOptions digest;
    private final SigningContext timestamp;
    private final X509Certificate[] chain;

    public CmsSigner(CertificateSource certificateSource, CodeSigningOptions digest, SigningContext timestamp) throws SigningException {
        this.certificateSource = certificateSource;
        this.digest = digest;
        this.timestamp = timestamp;
        try {
            // Read here so that getEstimatedSignatureSize and sign use the same chain; the first
            // entry must be the signing certificate.
            this.chain = certificateSource.getCertificateChain();
        } catch (KeystoreException e) {
            throw new SigningException(e.getMessage(), e);
        }
    }

    /**
     * An upper bound for the length of what sign returns.
     */
    public int getEstimatedSignatureSize() {
        // Fixed room plus each certificate's encoded length. With time stamping and two
        // certificates of 1500 and 1200 bytes this is 2048 + 10240 + 2700 = 14988; without time
        // stamping it is 4748.
        int size = SIGNER_INFO_SIZE + (timestamp.isTimestamping() ? TIMESTAMP_SIZE : 0);
        for (X509Certificate certificate : chain) {
            try {
                size += certificate.getEncoded().length;
            } catch (CertificateEncodingException e) {
                // A certificate that cannot be encoded is counted as 4096 bytes.
                size += 4096;
            }
        }
        return size;
    }

    public byte[] sign(byte[] codeDirectory) throws SigningException {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(certificateSource.createContentSigner(digest), chain[0]));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            // false leaves the code directory out of the result, giving a detached signature.
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(codeDirectory), false);
            if (timestamp.isTimestamping()) {
                // Only one signer info generator was added, so the first signer is the one to
                // stamp.
                SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
                // The token covers the signer's signature value, hashed with the signing digest.
                TimeStampToken token = timestamp.requestTimestamp(signer.getSignature(), digest);
                // The token goes in as an unsigned attribute, so adding it does not change what
                // was signed.
                AttributeTable unsigned = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(token.toCMSSignedData().toASN1Structure())));
                // replaceSigners rebuilds the signed data with the stamped signer info in place of
                // the original one.
                signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(signer, unsigned)));
            }
            return signedData.getEncoded(ASN1Encoding.DER);
        } catch (KeystoreException | CertificateEncodingException | OperatorCreationException | CMSException e) {
            throw new SigningException("Could not sign: " + e.getMessage(), e);
        } catch (IOException e) {
            // IO messages, such as those from requestTimestamp, are passed on unchanged.
            throw new SigningException(e.getMessage(), e);
        }
    }
}
