/*
 * Notarizes files with Apple's notarization service through xcrun altool, and staples accepted
 * results with stapler. The constructor checks that xcode-select, found beside the xcrun path,
 * reports an existing developer directory. upload submits one file through a NotarizationRequest
 * and queues it only after altool returns a request id. waitForResults then polls the head of that
 * queue, sleeping 30 seconds between tries, until every request has a final answer, and reports
 * whether all were notarized. Every tool run goes through runTool, which collects both output
 * streams and passes the password either on stdin after a prompt or as an argument; altool replies
 * are parsed as XML plists.
 */
package com.install4j.codesign.macos;

import com.welneria.internal.io.FileUtil;
import com.melmedor.BuildLogger;
import com.melmedor.errors.BuildException;
import com.install4j.codesign.RetryNotarizationException;
import com.install4j.jrebundle.JarConfig;
import com.install4j.jrebundle.config.NotarizationTarget;
import com.install4j.jrebundle.text.MessageFormatter;
import com.install4j.runtime.installer.helper.launching.LaunchHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

import xmlwise.Plist;

public class NotarizationService {
    /**
     * Seconds to keep polling after a status arrives without a log file URL, each set by a system
     * property; a value of 0 ends polling at once.
     */
    private static final int WAIT_UNSUCCESSFUL_SECONDS = Integer.getInteger("install4j.notarizationWaitUnsuccessful", 6 * 60).intValue();
    private static final int WAIT_SUCCESSFUL_SECONDS = Integer.getInteger("install4j.notarizationWaitSuccessful", 80).intValue();

    /**
     * Set by the system property of the same name; forces the password onto the command line
     * instead of stdin.
     */
    private static final boolean passwordArgument = Boolean.getBoolean("install4j.notarizationPasswordArgument");
    /**
     * The xcrun tool; xcode-select is taken from the same directory. Settable through the system
     * property install4j.xcrun.
     */
    private static final String XCRUN = System.getProperty("install4j.xcrun", "/usr/bin/xcrun");
    /**
     * Product error codes for which submit throws RetryNotarizationException instead of
     * BuildException, so the caller can try again.
     */
    private static final int RETRY_ERROR_CODE_1 = -22938;
    private static final int RETRY_ERROR_CODE_2 = -22016;

    /**
     * When a status query fails with this product error code, checkStatus treats the result as not
     * yet available and polling continues.
     */
    public static final int NO_RESULT_CODE = 1519;
    /**
     * Holds requests that were submitted successfully; only waitForResults removes them, in
     * submission order.
     */
    private final List<NotarizationRequest> pendingUploads = new ArrayList<>();
    private JarConfig jarConfig;
    private BuildLogger logger;
    /**
     * Read by each request when it calls the tool, so setCredentials also affects requests already
     * in the queue.
     */
    private NotarizationCredentials credentials;

    public class NotarizationRequest {
        private final String bundleId;
        private final File file;
        /**
         * Set by a successful submit; checkStatus passes it to altool.
         */
        private String requestId;
        private boolean notarized;
        /**
         * Stays 0 until a status code has been seen and acted on. The notarized decision and
         * stapling run only while it is 0, and once set it times the wait for a log file URL.
         */
        private long submittedAtNanos = 0;

        public NotarizationRequest(String bundleId, File file) {
            this.bundleId = bundleId;
            this.file = file;
        }

        /**
         * Only submit goes through buildToolArgs, so the provider and transport options are sent
         * with uploads but not with status queries. Success needs both exit code 0 and no product
         * error code, and a reply that cannot be parsed logs the tool output and fails the build.
         */
        public void submit() throws BuildException, IOException, InterruptedException, RetryNotarizationException {
            List<String> submitArgs = buildToolArgs(XCRUN, "altool", "--notarize-app", "--primary-bundle-id", bundleId, "--username", credentials.getUsername(), "--output-format", "xml", "--file", file.getAbsolutePath());
            final ToolResult submitResult = runTool(submitArgs, credentials.getPassword());
            Map<String, Object> submitResultData;
            try {
                submitResultData = Plist.fromXml(submitResult.getStdout().trim());
            } catch (Exception e) {
                if (submitResult.getStdout() != null && submitResult.getStderr() != null) {
                    logToolOutput(submitResult);
                }
                throw new BuildException("could not upload " + file.getName());
            }

            // parseProductError reports code 0 when there is no error entry or its code is not a
            // number, so such a reply counts as success when altool exited with 0.
            NotarizationError error = parseProductError(submitResultData);
            if (submitResult.getExitCode() == 0 && error.code == 0) {
                this.requestId = getRequestId(submitResultData);
                return;
            } else {
                if (error.code == RETRY_ERROR_CODE_1 || error.code == RETRY_ERROR_CODE_2)
                    throw new RetryNotarizationException(error.toString());

                throw new BuildException("could not upload " + file.getName() + ": " + error);
            }
        }

        /**
         * Returns true once the request needs no more polling: a log file URL is present, no
         * waiting is configured, or the wait after the first status has run out. Returns false
         * while the status code is missing, while the wait lasts, or when the query failed with
         * NO_RESULT_CODE; any other failed query throws.
         */
        public boolean checkStatus() throws BuildException, IOException, InterruptedException {
            final ToolResult reportResult = runTool(Arrays.asList(XCRUN, "altool", "--notarization-info", requestId, "--username", credentials.getUsername(), "--output-format", "xml"), credentials.getPassword());
            Map<String, Object> infoPlist;
            try {
                infoPlist = Plist.fromXml(reportResult.getStdout().trim());
            } catch (Exception e) {
                logToolOutput(reportResult);
                throw new BuildException("could not check notarization result " + file.getName());
            }
            if (reportResult.getExitCode() == 0) {
                Integer statusCode = getStatusCode(infoPlist);
                if (statusCode != null) {
                    if (submittedAtNanos == 0) {
                        // Only status code 0 counts as notarized; any other code is logged as a
                        // failure and makes waitForResults return false.
                        notarized = statusCode == 0;
                        if (notarized) {
                            logger.log("Notarized " + FileUtil.normalize(file).getAbsolutePath(), false);
                            final ToolResult stapleResult = runTool(Arrays.asList(XCRUN, "stapler", "staple", file.getAbsolutePath()), null);
                            // A failed staple is logged, but the request still counts as
                            // notarized.
                            if (stapleResult.getExitCode() != 0) {
                                logToolOutput(stapleResult);
                                logger.log(MessageFormatter.formatError("Could not staple notarization info to " + file), false);
                            }
                        } else {
                            logger.log(MessageFormatter.formatError("Could not notarize " + file), false);
                        }
                    }
                    String logFileUrl = getLogFileUrl(infoPlist);
                    // With the defaults, a notarized file without a URL is polled for up to 80
                    // seconds after its status arrived, and a rejected one for up to 360.
                    final int waitSeconds = notarized ? WAIT_SUCCESSFUL_SECONDS : WAIT_UNSUCCESSFUL_SECONDS;
                    if (logFileUrl != null) {
                        logger.log("  Result available at " + MessageFormatter.formatLink(logFileUrl, logFileUrl), false);
                        return true;
                    } else if (waitSeconds == 0) {
                        logger.log("  Result for request " + requestId + " not yet available.", false);
                        return true;
                    } else {
                        // The first status without a URL only starts the clock; later calls check
                        // the timeout.
                        if (submittedAtNanos == 0)
                            submittedAtNanos = System.nanoTime();
                        else {
                            long secondsSinceSubmission = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - submittedAtNanos);
                            if (secondsSinceSubmission > waitSeconds) {
                                logger.log("  Result for request " + requestId + " not yet available.", false);
                                return true;
                            }
                        }
                    }
                }
            } else {
                NotarizationError error = parseProductError(infoPlist);
                if (error.code != NO_RESULT_CODE) {
                    throw new BuildException("could not check " + file.getName() + ": " + error);
                }
            }
            return false;
        }
    }

    /**
     * Fails the build unless xcode-select, taken from the directory of XCRUN, exists and its -p
     * output begins with a line that names an existing directory.
     */
    public NotarizationService(JarConfig jarConfig, BuildLogger logger, NotarizationCredentials credentials) throws BuildException, IOException, InterruptedException {
        this.jarConfig = jarConfig;
        this.logger = logger;
        this.credentials = credentials;
        File xcodeSelect = new File(new File(XCRUN).getParentFile(), "xcode-select");
        if (!xcodeSelect.isFile()) {
            throw new BuildException(xcodeSelect.getPath() + " not found. Is XCode installed?");
        }
        final ToolResult tool = runTool(Arrays.asList(xcodeSelect.getPath(), "-p"), null);
        if (tool.getExitCode() != 0) {
            logToolOutput(tool);
            throw new BuildException(xcodeSelect.getPath() + " -p returned " + tool.getExitCode());
        }
        String pathFromXcodeTools = tool.getStdout().trim();
        if (pathFromXcodeTools.length() > 0) {
            // Only the first line of the output is checked.
            String[] components = pathFromXcodeTools.split("[\\r\\n]+");
            if (components.length > 0 && new File(components[0]).isDirectory()) {
                logger.log("Using XCode tools from " + components[0], true);
                return;
            }
        }
        logToolOutput(tool);
        throw new BuildException(xcodeSelect.getPath() + " -p returned unusable path");
    }

    public void setCredentials(NotarizationCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * If submit throws, nothing is queued, so waitForResults never polls a request that has no id.
     */
    public void upload(NotarizationTarget target, File file) throws BuildException, IOException, InterruptedException, RetryNotarizationException {
        logger.log("Uploading " + file.getName() + " for notarization", false);
        NotarizationRequest uploadEntry = new NotarizationRequest(target.getBundleId(), file);
        uploadEntry.submit();
        pendingUploads.add(uploadEntry);
    }

    /**
     * Sleeps once before the first query, then checks only the head of the queue, so later
     * requests wait until earlier ones are finished. Each pass first calls checkCanceled, which
     * lets the build stop the wait. A request that ends without notarization is dropped but makes
     * the result false. An empty queue returns true without sleeping.
     */
    public boolean waitForResults() throws BuildException, InterruptedException, IOException {
        logger.log("Waiting for notarization result", false);
        boolean success = true;
        if (!pendingUploads.isEmpty()) {
            sleepBeforeRetry();
        }
        while (!pendingUploads.isEmpty()) {
            jarConfig.checkCanceled();
            NotarizationRequest entry = pendingUploads.get(0);
            if (entry.checkStatus()) {
                if (!entry.notarized) {
                    success = false;
                }
                pendingUploads.remove(0);
            } else {
                sleepBeforeRetry();
            }
        }
        return success;
    }

    private void sleepBeforeRetry() {
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the next checkCanceled, which then ends the wait.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Example: with appleAscProvider set to " TEAM " and notarizationTransport empty, the list
     * gains "--asc-provider" and "TEAM"; blank values add nothing.
     */
    private List<String> buildToolArgs(String... baseArgs) {
        List<String> args = new ArrayList<>(Arrays.asList(baseArgs));
        String defaultAscProvider = jarConfig.getProject().getInstallerSettings().getCodeSigningConfig().getActiveAscProvider();
        String ascProvider = jarConfig.getProperty("appleAscProvider", defaultAscProvider).trim();
        if (!ascProvider.isEmpty()) {
            args.add("--asc-provider");
            args.add(ascProvider);
        }
        String notarizationTransport = jarConfig.getProperty("notarizationTransport", "").trim();
        if (!notarizationTransport.isEmpty()) {
            args.add("--transport");
            args.add(notarizationTransport);
        }
        return args;
    }

    private void logToolOutput(ToolResult result) {
        logger.log(MessageFormatter.formatError(result.getStdout()), false);
        logger.log(MessageFormatter.formatError(result.getStderr()), false);
    }

    /**
     * Reads only the first entry of product-errors and formats it as "message (code N)". With no
     * usable entry, the whole plist text becomes the message and the code is 0.
     */
    private static NotarizationError parseProductError(Map<String, Object> plist) {
        Object productErrorsObj = plist.get("product-errors");
        if (productErrorsObj instanceof List && ((List) productErrorsObj).size() > 0) {
            Object errorObj = ((List) productErrorsObj).get(0);
            if (errorObj instanceof Map) {
                Object code = ((Map) errorObj).get("code");
                Object message = ((Map) errorObj).get("message");
                if (code != null || message != null) {
                    return new NotarizationError(message + " (code " + code + ")", code instanceof Number ? ((Number) code).intValue() : 0);
                }
            }
        }
        return new NotarizationError(plist.toString(), 0);
    }

    private static String getRequestId(Map<String, Object> plist) throws BuildException {
        Object infoObj = plist.get("notarization-upload");
        if (infoObj instanceof Map) {
            Object requestId = ((Map) infoObj).get("RequestUUID");
            if (requestId != null) {
                return requestId.toString();
            }
        }
        throw new BuildException("request id not found: " + plist.toString());
    }

    /**
     * Null means the service has no status yet; a missing notarization-info dictionary fails the
     * build.
     */
    private static Integer getStatusCode(Map<String, Object> plist) throws BuildException {
        Object infoObj = plist.get("notarization-info");
        if (infoObj instanceof Map) {
            return (Integer) ((Map) infoObj).get("Status Code");
        }
        throw new BuildException("notarization-info not found: " + plist.toString());
    }

    /**
     * Null means no log file URL is available yet.
     */
    private static String getLogFileUrl(Map<String, Object> plist) throws BuildException {
        Object infoObj = plist.get("notarization-info");
        if (infoObj instanceof Map) {
            return (String) ((Map) infoObj).get("LogFileURL");
        }
        throw new BuildException("notarization-info not found: " + plist.toString());
    }

    private static class NotarizationError {
        final String message;
        final int code;

        public NotarizationError(String message, int code) {
            this.message = message;
            this.code = code;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    private static ToolResult runTool(List<String> args, @Nullable String credential) throws IOException, InterruptedException {
        // the password is written to stdin unless it is a keychain reference or passing it as argument is enforced
        boolean isKeychain = credential != null && credential.startsWith("@keychain:");
        boolean deliverAsArgument = passwordArgument || isKeychain;
        if (credential != null && deliverAsArgument) {
            // The list is copied before appending because lists made by Arrays.asList cannot grow.
            args = new ArrayList<>(args);
            args.add("--password");
            args.add(credential);
        }

        final ProcessBuilder processBuilder = new ProcessBuilder(args);
        final Process process = processBuilder.start();

        ByteArrayOutputStream errStream = new ByteArrayOutputStream();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // The error stream is drained from the start so the tool cannot block on it while the
        // password exchange reads stdout directly.
        Thread consumeErrorStreamThread = new LaunchHelper.ConsumerThread(process.getErrorStream(), errStream);
        consumeErrorStreamThread.start();
        if (credential != null && !deliverAsArgument)
            supplyPassword(credential, process);

        // The stdout consumer starts only after the password exchange, so any prompt text read
        // there is not part of the returned stdout.
        Thread consumeOutputStreamThread = new LaunchHelper.ConsumerThread(process.getInputStream(), outStream);
        consumeOutputStreamThread.start();

        final int ret = process.waitFor();

        // Both consumers are joined after the process exits so the buffers hold the complete
        // output before it is decoded as UTF-8.
        consumeOutputStreamThread.join();
        consumeErrorStreamThread.join();

        return new ToolResult(ret, new String(outStream.toByteArray(), StandardCharsets.UTF_8), new String(errStream.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Holds the exit code and the full stdout and stderr of one tool run.
     */
    private static class ToolResult {
        private final int exitCode;
        private final String stdout;
        private final String stderr;

        public ToolResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getStdout() {
            return stdout;
        }

        public String getStderr() {
            return stderr;
        }
    }

    /**
     * Reads one chunk of at most 2048 bytes from stdout and sends the password with a newline only
     * if that chunk contains "password". Any other text throws, and a stream that is already
     * closed gets nothing.
     */
    private static void supplyPassword(String password, Process process) throws IOException, InterruptedException {
        byte[] buf = new byte[2048];
        final InputStream is = process.getInputStream();
        final int count = is.read(buf);

        if (count != -1) {
            String prompt;
            try {
                prompt = new String(buf, 0, count, StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException("could not read password line: " + e);
            }
            if (prompt.contains("password")) {
                Thread.sleep(1000);
                process.getOutputStream().write((password + "\n").getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
            } else {
                throw new IOException("password line not found");
            }
        }
    }
}
