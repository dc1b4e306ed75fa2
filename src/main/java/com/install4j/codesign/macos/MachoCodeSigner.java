/*
 * Embeds code signatures into Mach-O binaries and also produces detached signature data. sign
 * splits fat files into architectures and passes each slice, or the whole thin file, through
 * signBuffer. signBuffer appends an embedded signature super blob holding a code directory, the
 * fixed requirements, optional entitlements and, when there is a certificate, a CMS signature.
 * buildSignature returns such a super blob for a code block the caller supplies, and
 * buildSignatureMap and writeAppleDouble produce named signature entries for an AppleDouble file.
 * Identifier, Info.plist, resource directory and entitlements are instance state set through
 * setters, so they must be set before signing to take effect. Without a certificate source every
 * variant is ad hoc.
 */
package com.install4j.codesign.macos;

import com.welneria.internal.io.FileUtil;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SigningContext;
import com.install4j.codesign.SigningException;
import com.install4j.codesign.macos.blob.BlobSlot;
import com.install4j.codesign.macos.blob.CodeDirectoryBuilder;
import com.install4j.codesign.macos.blob.EntitlementsBlob;
import com.install4j.codesign.macos.blob.RequirementsBlob;
import com.install4j.codesign.macos.blob.SignatureBlob;
import com.install4j.codesign.macos.blob.SuperBlobBuilder;
import com.install4j.runtime.installer.platform.macos.macho.FatMachoFile;
import com.install4j.runtime.installer.platform.macos.macho.LinkDataCommand;
import com.install4j.runtime.installer.platform.macos.macho.LoadCommand;
import com.install4j.runtime.installer.platform.macos.macho.MachoFile;
import com.install4j.runtime.util.BinaryUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class MachoCodeSigner {
    // requirements set blob (0xFADE0C01) holding an empty requirement blob (0xFADE0C00)
    private static byte[] requirements = new byte[]{-6, -34, 12, 1, 0, 0, 0, 36, 0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 20, -6, -34, 12, 0, 0, 0, 0, 16, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Set to true by createEntitlements in every entitlements blob it builds, both the default one
     * and one loaded from a file under the hardened runtime.
     */
    public static final String[] ENTITLEMENT_KEYS = {"com.apple.security.cs.allow-jit", "com.apple.security.cs.allow-unsigned-executable-memory", "com.apple.security.cs.disable-executable-page-protection", "com.apple.security.cs.disable-library-validation"};
    /**
     * Holds only the four keys above, all set to true, and is installed by the constructor when
     * its hardenedRuntime argument is true.
     */
    public static final EntitlementsBlob defaultEntitlements = MachoCodeSigner.createEntitlements(new HashMap<String, Object>());
    public static final int MIN_SDK_VERSION = 657664;
    @Nullable
    private final CmsSigner signer;
    /**
     * Hashed into a code directory special slot by signBuffer when set, and rewound before each
     * use so one buffer can serve repeated signings.
     */
    private ByteBuffer infoPlist;
    private ByteBuffer resourceDir;
    private EntitlementsBlob entitlements;
    private String identifier;
    /**
     * Digest options for the code directory; signBuffer also takes from them the hash size it uses
     * to reserve signature space.
     */
    private final CodeSigningOptions config;
    /**
     * True only when it was requested and a certificate source exists; it turns on the minimum SDK
     * bump, the runtime flag and plist-based entitlement loading.
     */
    private final boolean hardenedRuntime;

    public MachoCodeSigner(@Nullable CertificateSource certificateSource, CodeSigningOptions codeDirectoryDigest, CodeSigningOptions signatureDigest, SigningContext signingContext, boolean hardenedRuntime) throws SigningException{
        this.config = codeDirectoryDigest;
        if (certificateSource != null) {
            this.signer = new CmsSigner(certificateSource, signatureDigest, signingContext);
        } else {
            this.signer = null;
        }

        this.hardenedRuntime = hardenedRuntime && certificateSource != null;

        if (hardenedRuntime) {
            this.entitlements = defaultEntitlements;
        }
    }

    /**
     * Files under four bytes cannot hold a Mach-O magic number and are rejected before parsing. In
     * a fat file all slices share one identifier derived once from the file, and the container is
     * rewritten only after every slice is signed.
     */
    public void sign(File file) throws IOException, SigningException{
        if (file.length() < 4L) {
            throw new MachoFile.NoMachoException(file);
        } else {
            FatMachoFile fatFile = new FatMachoFile(file);
            if (!fatFile.isFat()) {
                this.signSingleArch(file);
            } else {
                String identifier = this.identifierFor(file);
                Iterator<FatMachoFile.Architecture> architectures = fatFile.getArchitectures().iterator();

                while (architectures.hasNext()) {
                    FatMachoFile.Architecture arch = architectures.next();
                    arch.setData(this.signBuffer(arch.getData(), identifier));
                }

                fatFile.write();
            }

        }
    }

    /**
     * Reads the whole file into a heap buffer, signs it, and writes the result back from offset 0;
     * setLength then cuts or extends the file to exactly the length of the signed data.
     */
    private void signSingleArch(File file) throws IOException, SigningException{
        String identifier = this.identifierFor(file);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel ch = raf.getChannel()) {
            ByteBuffer content = ByteBuffer.allocate((int) file.length());
            BinaryUtil.readFully(ch, content);
            ByteBuffer signed = this.signBuffer(content.position(0), identifier);
            raf.seek(0L);
            BinaryUtil.writeFully(ch, signed.position(0));
            raf.setLength((long) signed.limit());
        }
    }

    /**
     * Signs one Mach-O slice in memory and returns its data. The signature sits at the content
     * length rounded up to 8. Its size is fixed in advance from an estimate, because the load
     * command, the file length and the link segment must already describe it when the header is
     * written and the code pages are hashed.
     */
    private ByteBuffer signBuffer(ByteBuffer content, String identifier) throws IOException, SigningException {
        MachoFile machoFile = new MachoFile(content);
        if (this.hardenedRuntime) {
            machoFile.setMinimumSdkVersion(MIN_SDK_VERSION);
        }

        CodeDirectoryBuilder cd = new CodeDirectoryBuilder(identifier, 12, this.config);
        // Example: a 10001-byte slice gives signatureOffset 10001 and signatureOffsetRounded
        // 10008, and both the code limit and the code signature load command start at 10008.
        int signatureOffset = content.limit();
        int signatureOffsetRounded = (int) FileUtil.roundUp((long) content.limit(), 8L);
        cd.setCodeLimit((long) signatureOffsetRounded);
        cd.setSpecialSlot(BlobSlot.REQUIERMENTS, ByteBuffer.wrap(requirements));
        if (this.signer != null && this.entitlements != null) {
            cd.setSpecialSlot(BlobSlot.ENTITLEMENTS, ByteBuffer.wrap(this.entitlements.getBytes()));
        }

        if (this.infoPlist != null) {
            cd.setSpecialSlot(BlobSlot.INFO, this.infoPlist.rewind());
        }

        if (this.resourceDir != null) {
            cd.setSpecialSlot(BlobSlot.RESOURCE_DIR, this.resourceDir.rewind());
        }

        // embedded signature super blob (magic 0xFADE0CC0)
        SuperBlobBuilder superBuilder = new SuperBlobBuilder(-86111040);
        superBuilder.addBlob(0, cd);
        superBuilder.addBlob(BlobSlot.REQUIERMENTS.getIndex(), new RequirementsBlob(requirements));
        if (this.signer != null && this.entitlements != null) {
            superBuilder.addBlob(BlobSlot.ENTITLEMENTS.getIndex(), this.entitlements);
        }

        SignatureBlob sig = null;
        // Allows one hash per code page up to the signature start, plus one spare. If
        // getPageSize() returned 4096 and getHashSize() 32, an offset of 10008 would give (2 + 1)
        // * 32 = 96 bytes.
        int hashTotalSizeGuess = (signatureOffsetRounded / cd.getPageSize() + 1) * this.config.getHashSize();
        byte finalFlags;
        if (this.signer != null) {
            // Reserves the signer's estimated size now; the blob's content is filled in only after
            // the code directory is final.
            sig = new SignatureBlob(this.signer.getEstimatedSignatureSize());
            finalFlags = 0;
            superBuilder.addBlob(65536, sig);
        } else {
            // ad-hoc signature
            finalFlags = 2;
            hashTotalSizeGuess += 1500;
        }

        int flags = finalFlags | this.runtimeFlags();
        cd.setFlags(flags);
        // Pads the estimate to 512. A 3000-byte super blob plus 96 hash bytes gives 3096, reserved
        // as 3584, so the end offset becomes 10008 + 3584 = 13592.
        int signatureSize = (int) FileUtil.roundUp((long) (superBuilder.getSize() + hashTotalSizeGuess), 512L);
        int signatureEndOffset = signatureOffsetRounded + signatureSize;
        LinkDataCommand codeSignatureCommand = new LinkDataCommand(signatureOffsetRounded, signatureSize);
        // LC_CODE_SIGNATURE
        machoFile.appendOrReplaceLoadCommand(new LoadCommand(29, 16, codeSignatureCommand));
        machoFile.setLength(signatureEndOffset);
        // Grows the link segment by the alignment padding plus the reserved size, which is 13592 -
        // 10001 = 3591 in the example.
        machoFile.growLinkSegment(signatureEndOffset - signatureOffset);
        machoFile.writeHeaderAndCommands();
        // Hashing must follow the rewrite of the header and load commands, because the Mach-O
        // header sits at the start of the hashed range. The limit stops at the signature start so
        // the signature area itself is not hashed.
        cd.hashCodePages(machoFile.getData().limit(signatureOffsetRounded));
        if (sig != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The CMS signature covers the serialized code directory, so this must come after
            // hashCodePages and setFlags.
            cd.write(new DataOutputStream(baos));
            byte[] cdData = baos.toByteArray();
            sig.setSignature(this.signer.sign(cdData));
        }

        ByteArrayOutputStream superBlobBytes = new ByteArrayOutputStream();
        superBuilder.write(new DataOutputStream(superBlobBytes));
        // The super blob goes at the reserved offset inside the data that was already extended.
        machoFile.position(signatureOffsetRounded);
        machoFile.write(superBlobBytes.toByteArray());
        return machoFile.getData();
    }

    /**
     * Builds a detached super blob whose code directory covers the given block up to codeLimit. It
     * uses the identifier field as set, without the file-name fallback. With a signer it sets no
     * flags at all, including the hardened-runtime flag; without one it sets only the ad-hoc flag.
     */
    public byte[] buildSignature(long codeLimit, byte[] signedBlock) throws IOException, SigningException{
        CodeDirectoryBuilder cd = new CodeDirectoryBuilder(this.identifier, 0, this.config);
        cd.setCodeBlock(codeLimit, signedBlock);
        cd.setSpecialSlot(BlobSlot.REQUIERMENTS, ByteBuffer.wrap(requirements));
        if (this.signer != null && this.entitlements != null) {
            cd.setSpecialSlot(BlobSlot.ENTITLEMENTS, ByteBuffer.wrap(this.entitlements.getBytes()));
        }
        SuperBlobBuilder superBuilder = new SuperBlobBuilder(-86111040);
        superBuilder.addBlob(0, cd);
        superBuilder.addBlob(BlobSlot.REQUIERMENTS.getIndex(), new RequirementsBlob(requirements));
        if (this.signer != null) {
            if (this.entitlements != null) {
                superBuilder.addBlob(BlobSlot.ENTITLEMENTS.getIndex(), this.entitlements);
            }

            SignatureBlob sig = new SignatureBlob(this.signer.getEstimatedSignatureSize());
            superBuilder.addBlob(65536, sig);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cd.write(new DataOutputStream(baos));
            byte[] cdData = baos.toByteArray();
            sig.setSignature(this.signer.sign(cdData));
        } else {
            cd.setFlags(2);
        }

        ByteArrayOutputStream superBlobBytes = new ByteArrayOutputStream();
        superBuilder.write(new DataOutputStream(superBlobBytes));
        return superBlobBytes.toByteArray();
    }

    /**
     * The signature goes into an AppleDouble file "._name", either next to the target or under
     * "__MACOSX" when inMacosxFolder is true. mkdir creates only one directory level.
     */
    public void writeAppleDouble(File file, boolean inMacosxFolder) throws IOException, SigningException {
        Map<String, byte[]> attributeMap = this.buildSignatureMap(file);
        File appleDoubleFile = new File(file.getParentFile().getAbsolutePath() + (inMacosxFolder ? "/__MACOSX//._" : "/._") + file.getName());
        appleDoubleFile.getParentFile().mkdir();
        AppleDoubleWriter.write(appleDoubleFile, attributeMap);
    }

    /**
     * Produces the signature as separate named entries instead of a super blob. The whole file is
     * hashed as code pages, and the code directory is serialized once so that the CMS signature
     * covers exactly the stored bytes. The TreeMap hands the entries out sorted by name.
     */
    public Map<String, byte[]> buildSignatureMap(File file) throws IOException, SigningException {
        String identifier = this.identifierFor(file);
        CodeDirectoryBuilder cd = new CodeDirectoryBuilder(identifier, 0, this.config);
        cd.hashCodePages(BinaryUtil.readToBuffer(file));
        cd.setSpecialSlot(BlobSlot.REQUIERMENTS, ByteBuffer.wrap(requirements));
        if (this.signer != null && this.entitlements != null) {
            cd.setSpecialSlot(BlobSlot.ENTITLEMENTS, ByteBuffer.wrap(this.entitlements.getBytes()));
        }

        int flags = this.runtimeFlags();
        if (this.signer == null) {
            flags |= 2;
        }

        cd.setFlags(flags);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        cd.write(new DataOutputStream(baos));
        byte[] cdData = baos.toByteArray();
        Map<String, byte[]> map = new TreeMap<>();
        map.put("com.apple.cs.CodeRequirements", requirements);
        map.put("com.apple.cs.CodeDirectory", cdData);
        if (this.signer != null) {
            map.put("com.apple.cs.CodeSignature", this.signer.sign(cdData));
            if (this.entitlements != null) {
                map.put("com.apple.cs.CodeEntitlements", this.entitlements.getBytes());
            }
        }

        return map;
    }

    /**
     * A non-blank explicit identifier takes precedence. Otherwise the file name without its last
     * extension is used, so "launcher.bin" gives "launcher" and "a.tar.gz" gives "a.tar".
     */
    private String identifierFor(File file) {
        if (this.identifier != null && this.identifier.trim().length() > 0) {
            return this.identifier;
        } else {
            return stripExtension(file.getName());
        }
    }

    @NotNull
    private static String stripExtension(String name) {
        // Only the last dot counts: a name such as ".profile" becomes empty, and a name without a
        // dot is returned unchanged.
        int extensionIndex = name.lastIndexOf('.');
        if (extensionIndex > -1) {
            name = name.substring(0, extensionIndex);
        }

        return name;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIdentifierFromFile(String fileName) {
        this.identifier = stripExtension(fileName);
    }

    public void setInfoPlist(File infoPlistFile) throws IOException {
        // A null file clears the Info.plist slot so later signings leave it out.
        this.infoPlist = infoPlistFile == null ? null : BinaryUtil.readToBuffer(infoPlistFile);
    }

    public void setResourceDir(File codeResourcesFile) throws IOException {
        this.resourceDir = codeResourcesFile == null ? null : BinaryUtil.readToBuffer(codeResourcesFile);
    }

    /**
     * Without the hardened runtime, the file's bytes are used as they are. With it, the file is
     * parsed as a plist and rebuilt with the four ENTITLEMENT_KEYS set to true, even where the
     * file sets them to false. Parse errors are rethrown as IOException.
     */
    public void setEntitlements(File entitlementsFile) throws IOException {
        if (!this.hardenedRuntime) {
            this.entitlements = new EntitlementsBlob(FileUtil.readBytes(entitlementsFile));
        } else {
            try {
                Map<String, Object> plistMap = Plist.load(entitlementsFile);
                this.entitlements = createEntitlements(plistMap);
            } catch (XmlParseException e) {
                throw new IOException(e);
            }
        }

    }

    /**
     * Writes the keys into the map it is given, then serializes that map as a UTF-8 plist.
     */
    private static EntitlementsBlob createEntitlements(Map<String, Object> plist) {
        for (String key : ENTITLEMENT_KEYS) {
            plist.put(key, true);
        }

        return new EntitlementsBlob(Plist.toPlist(plist).getBytes(StandardCharsets.UTF_8));
    }

    // hardened runtime flag of the code directory
    private int runtimeFlags() {
        return this.hardenedRuntime ? 65536 : 0;
    }
}
