/*
 * Produces the Authenticode signature blob for a PE file in three steps. The constructor checks
 * that the key and the time stamp URLs are usable and creates the digest, update calls feed the
 * bytes the caller selects from the file, and finish signs the resulting hash. finish wraps the
 * hash in SpcIndirectDataContent and lets the BouncyCastle SignerInfo generator sign it with four
 * fixed signed attributes. It then optionally adds an RFC 3161 time stamp as an unsigned attribute
 * and assembles SignedData with the whole certificate chain. finish consumes the digest, so each
 * builder serves one file.
 */
package com.install4j.signing;

import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an Authenticode signature for a PE file: the file's hash goes in through update, finish
 * returns the PKCS #7 signed data that is stored in the file's certificate table.
 */
public class SignatureBuilder {
    /**
     * Authenticode object identifiers for the content type, the PE image data value, and the
     * signed attributes that carry the program description and the statement type.
     */
    private static final ASN1ObjectIdentifier SPC_INDIRECT_DATA = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.4");
    private static final ASN1ObjectIdentifier SPC_PE_IMAGE_DATA = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.15");
    private static final ASN1ObjectIdentifier SPC_SP_OPUS_INFO = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.12");
    private static final ASN1ObjectIdentifier SPC_STATEMENT_TYPE = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.11");
    private static final ASN1ObjectIdentifier INDIVIDUAL_CODE_SIGNING = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.21");
    private static final ASN1ObjectIdentifier COMMERCIAL_CODE_SIGNING = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.22");
    /**
     * Unsigned attribute that holds an RFC 3161 time stamp token in Authenticode.
     */
    private static final ASN1ObjectIdentifier RFC3161_COUNTER_SIGNATURE = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.3.1");

    private final SignatureProvider keystore;
    /**
     * Gives the digest algorithm name and is also handed to the content signer and to the time
     * stamp request, so all three use the same algorithm.
     */
    private final CodeSigningOptions digestType;
    private final boolean commercialSigning;
    private final SigningContext timestampConfig;
    private final MessageDigest digest;

    /**
     * Fails early when the key store cannot give its key or a time stamp URL is malformed.
     */
    public SignatureBuilder(SignatureProvider keystore, CodeSigningOptions digestType, boolean commercialSigning, SigningContext timestampConfig) throws MalformedURLException, KeystoreException {
        this.keystore = keystore;
        this.digestType = digestType;
        this.commercialSigning = commercialSigning;
        this.timestampConfig = timestampConfig;
        // Both calls run only for their failures. Their results are dropped, but a missing key or
        // a malformed URL throws here instead of in finish.
        keystore.getPrivateKey();
        timestampConfig.getUrls();
        try {
            this.digest = MessageDigest.getInstance(digestType.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new KeystoreException(e.getMessage(), e);
        }
    }

    public void update(byte[] bytes) {
        digest.update(bytes);
    }

    public void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    /**
     * Signs the hash of everything passed to update. Without omitTimestamp the signature is time
     * stamped when the configuration has servers; a description becomes the program name shown by
     * Windows.
     */
    public byte[] finish(boolean omitTimestamp, @Nullable String description) throws IOException, KeystoreException {
        // The algorithm identifier carries explicit NULL parameters, and the same identifier is
        // used both in the DigestInfo and in the SignedData digest algorithm set.
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder().find(digestType.getAlgorithm()).getAlgorithm(), DERNull.INSTANCE);
        // SpcIndirectDataContent: SpcPeImageData with the obsolete file link, then the file's DigestInfo
        DERSequence peImageData = new DERSequence(new ASN1Encodable[] {
                new DERBitString(new byte[0]),
                new DERTaggedObject(true, 0, new DERTaggedObject(true, 2, new DERTaggedObject(false, 0, new DERBMPString("<<<Obsolete>>>"))))});
        // digest.digest() below resets the MessageDigest, so the hash covers exactly the update
        // calls made before finish.
        DERSequence indirectData = new DERSequence(new ASN1Encodable[] {
                new DERSequence(new ASN1Encodable[] {SPC_PE_IMAGE_DATA, peImageData}),
                new DERSequence(new ASN1Encodable[] {digestAlgorithm, new DEROctetString(digest.digest())})});

        try {
            X509Certificate[] chain = keystore.getCertificateChain();
            SignerInfoGenerator generator = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(signedAttributes(description))
                    .build(keystore.createContentSigner(digestType), chain[0]);
            // Authenticode hashes the content of SpcIndirectDataContent without its tag and length
            byte[] encoded = indirectData.getEncoded(ASN1Encoding.DER);
            // A DER header is one tag byte plus a length. A short length takes one byte, and a
            // long one is 0x80 plus the count of length bytes that follow. For example, 30 82 01
            // 2C gives 2 + 2 = 4 header bytes and leaves the 300 content bytes.
            int headerLength = (encoded[1] & 0x80) == 0 ? 2 : 2 + (encoded[1] & 0x7f);
            // Writing the content through the generator's stream is what makes the messageDigest
            // attribute cover it. Closing the stream ends the input before generate runs.
            try (OutputStream out = generator.getCalculatingOutputStream()) {
                out.write(encoded, headerLength, encoded.length - headerLength);
            }
            // The content type given here reaches the attribute table generator as its
            // CONTENT_TYPE parameter.
            SignerInfo signerInfo = generator.generate(SPC_INDIRECT_DATA);
            if (!omitTimestamp && timestampConfig.isTimestamping()) {
                // The time stamp is requested over the signature value, not over the file hash,
                // and the returned token is stored as a ContentInfo.
                byte[] token = timestampConfig.requestTimestamp(signerInfo.getEncryptedDigest().getOctets(), digestType).getEncoded();
                // The SignerInfo is rebuilt with every field kept and with the token as its only
                // unsigned attribute.
                signerInfo = new SignerInfo(signerInfo.getSID(), signerInfo.getDigestAlgorithm(), signerInfo.getAuthenticatedAttributes(),
                        signerInfo.getDigestEncryptionAlgorithm(), signerInfo.getEncryptedDigest(),
                        new DERSet(new Attribute(RFC3161_COUNTER_SIGNATURE, new DERSet(ContentInfo.getInstance(token)))));
            }

            // The chain is copied in its given order. chain[0], used above as the signer's
            // certificate, must be present and must come first.
            ASN1EncodableVector certificates = new ASN1EncodableVector();
            for (X509Certificate certificate : chain) {
                certificates.add(Certificate.getInstance(certificate.getEncoded()));
            }
            // SignedData version 1 with the indirect data as content, as Windows writes it
            DERSequence signedData = new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(1),
                    new DERSet(digestAlgorithm),
                    new DERSequence(new ASN1Encodable[] {SPC_INDIRECT_DATA, new DERTaggedObject(true, 0, indirectData)}),
                    new DERTaggedObject(false, 0, new DERSet(certificates)),
                    new DERSet(signerInfo)});
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
        } catch (OperatorCreationException | CMSException | CertificateEncodingException e) {
            throw new KeystoreException("Could not sign with " + keystore.getDescription() + ": " + e.getMessage(), e);
        }
    }

    private CMSAttributeTableGenerator signedAttributes(@Nullable String description) {
        // The returned table replaces the builder's default signed attributes, so the signature
        // carries exactly these four and no signing time.
        return parameters -> {
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
            // Without a description the opus info is an empty sequence. With one, the name is a
            // BMP string under two context tags, the outer explicit and the inner implicit.
            attributes.add(new Attribute(SPC_SP_OPUS_INFO, new DERSet(description == null ? new DERSequence()
                    : new DERSequence(new DERTaggedObject(true, 0, new DERTaggedObject(false, 0, new DERBMPString(description)))))));
            attributes.add(new Attribute(SPC_STATEMENT_TYPE, new DERSet(new DERSequence(commercialSigning ? COMMERCIAL_CODE_SIGNING : INDIVIDUAL_CODE_SIGNING))));
            // DIGEST is the hash the generator computed over the content written to its
            // calculating stream.
            attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)))));
            return new AttributeTable(attributes);
        };
    }
}
