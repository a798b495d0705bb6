/*
 * Runs shell commands on the device over an ADB connection on TCP port 5555, one at a time, taken
 * from a priority queue that a background task drains. enqueueCommand adds a command and schedules
 * drainQueue. drainQueue runs queued commands in priority order and records each id in a shared
 * finished set, which waitForAdbCommand and commandCompleted poll. Each command opens its own
 * connection through createConnection, which loads or creates the key pair in the app files
 * directory. writeableCacheDir uses this queue to test candidate directories: a shell write of a
 * random number must read back through the app.
 */
package com.ixveza.teoscontrol;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbAuthenticationFailedException;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

 public class AdbUtil {

    /**
     * Used by pathIsWriteableInShell. A lower value is polled sooner, because compareTo sorts in
     * ascending order and PriorityBlockingQueue hands out its least element first.
     */
    public static final int PRIORITY_CHECK_CASTING = 1;

    /**
     * Holds the ids of commands whose run has ended, whether it succeeded or threw. It is
     * synchronized because the drain thread adds to it while waiting threads read it. Nothing ever
     * removes an id, so it grows by one per command.
     */
    private static final Set<UUID> finishedCommands = Collections.synchronizedSet(new HashSet<>());
    /**
     * Ordered by AdbCommand.compareTo, so commands with equal priority come out in no guaranteed
     * order.
     */
    private static final PriorityBlockingQueue<AdbCommand> queue = new PriorityBlockingQueue<>();
    private static final TaskRunner taskRunner = new TaskRunner();
    private static final Object lock = new Object();
    /**
     * Guarded by lock so that only one drainQueue loop runs at a time.
     */
    private static volatile boolean draining = false;

    /**
     * Caches the result of writeableCacheDir. It stays null until some path passes, so every call
     * repeats the full probe until one succeeds.
     */
    public static String _writeableCacheDir = null;

    /**
     * output is set by executeCommand after the stream closes, and stays null if execution threw
     * before that point.
     */
    public static class AdbCommand implements Comparable<AdbCommand> {
        private final String command;
        private final int priority;
        private final UUID id;
        private byte[] output;

        public AdbCommand(String command, int priority) {
            this.command = command;
            this.priority = priority;
            this.id = UUID.randomUUID();
        }

        public UUID getId() {
            return id;
        }

        public byte[] getOutput() {
            return output;
        }

        @Override
        public int compareTo(AdbCommand o) {
            // Ascending order: a priority 1 command is polled before a priority 5 command.
            return Integer.compare(this.priority, o.priority);
        }
    }

    /**
     * Returns at once; the caller passes getId() to waitForAdbCommand. Each call schedules a
     * drain, but a drain that starts while another is running returns immediately.
     */
    public static AdbCommand enqueueCommand(String command, int priority, final Context context) {
        AdbCommand cmd = new AdbCommand(command, priority);
        queue.add(cmd);
        Log.d("", "Adding adb command to queue (" + cmd.getId() + "): " + cmd.command);
        taskRunner.executeAsync(() -> {
            drainQueue(context);
            return null;
        }, null);
        return cmd;
    }

    /**
     * Opens a new connection for every command and closes it through try-with-resources. Any
     * exception is only printed, so drainQueue still marks the id as finished.
     */
    private static void executeCommand(AdbCommand cmd, final Context context) {
        try (AdbConnection connection = createConnection("", context)) {
            Log.d("", "Executing adb command (" + cmd.getId().toString().substring(0, 4) + "): " + cmd.command);
            AdbStream adbStream = connection.open("shell:" + cmd.command);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Reads until the remote side closes the stream, sleeping 100 ms between reads. A read
            // that throws is skipped and does not end the loop.
            while (!adbStream.isClosed()) {
                try {
                    outputStream.write(adbStream.read());
                } catch (Exception e) {
                }
                Thread.sleep(100);
            }
            cmd.output = outputStream.toByteArray();
            Log.d("", "Finished Executing adb command (" + cmd.getId().toString().substring(0, 4) + "): " + cmd.command);
            if (cmd.output.length > 0) {
                Log.d("", "Command output(" + cmd.getId().toString().substring(0, 4) + "): " + new String(cmd.output, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The check-and-set under lock makes a second concurrent call return without draining, and the
     * running loop picks up its command instead.
     */
    private static void drainQueue(final Context context) {
        synchronized (lock) {
            if (draining) return;
            draining = true;
        }

        while (!queue.isEmpty()) {
            AdbCommand cmd = queue.poll();
            executeCommand(cmd, context);
            // The id is added only after executeCommand returns, so a waiter that sees completion
            // also sees the output that was set.
            finishedCommands.add(cmd.id);
        }

        synchronized (lock) {
            draining = false;
        }
    }

    /**
     * Polls every 200 ms. waited counts sleep steps, not elapsed time: a 5000 ms timeout allows up
     * to 25 sleeps. An interrupt is printed and the loop goes on. The final check lets a command
     * that finished right at the timeout still report true.
     */
    public static boolean waitForAdbCommand(UUID commandId, long timeoutMillis) {
        long waited = 0L;
        while (waited < timeoutMillis && !commandCompleted(commandId)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            waited += 200;
        }
        return commandCompleted(commandId);
    }

    public static boolean commandCompleted(UUID commandId) {
        return finishedCommands.contains(commandId);
    }

    /**
     * Returns null if the key pair cannot be loaded or created. On authentication failure it
     * closes the first connection and connects a second socket with a 1000 ms timeout and the last
     * flag false. It then writes a short sequence to port 20060 with pauses, ignores any error
     * there, and returns that second connection. Any other connect error is logged, and the
     * unconnected connection is returned anyway.
     */
    public static AdbConnection createConnection(String targetIp, Context context) throws IOException, InterruptedException {
        Socket socket = new Socket(targetIp, 5555);

        // adblib needs an AdbBase64 to encode the public key; NO_WRAP keeps the output on a single
        // line.
        AdbBase64 base64 = bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP);

        File privateKeyFile = new File(context.getFilesDir() + "");
        File publicKeyFile = new File(context.getFilesDir() + "");
        AdbCrypto crypto = null;

        try {
            // Loads the pair only when both files exist. Otherwise a new pair is generated and
            // saved to those paths.
            if (privateKeyFile.exists() && publicKeyFile.exists()) {
                crypto = AdbCrypto.loadAdbKeyPair(base64, privateKeyFile, publicKeyFile);
            } else {
                crypto = AdbCrypto.generateAdbKeyPair(base64);
                crypto.saveAdbKeyPair(privateKeyFile, publicKeyFile);
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }

        AdbConnection connection = AdbConnection.create(socket, crypto);
        try {
            connection.connect(2000, TimeUnit.MILLISECONDS, true);
        } catch (AdbAuthenticationFailedException ex) {
            Log.e("TEOSLOGGING", "ADB Authentication failed");
            connection.close();

            connection = AdbConnection.create(new Socket(targetIp, 5555), crypto);
            connection.connect(1000, TimeUnit.MILLISECONDS, false);

            try {
                Thread.sleep(1500);
                Socket authorizingSocket = new Socket("", 20060);
                OutputStream out = authorizingSocket.getOutputStream();
                out.write(new byte[]{});
                Thread.sleep(500);
                out.write(new byte[]{});
                Thread.sleep(500);
                out.write(new byte[]{});
                Thread.sleep(500);
                out.write(new byte[]{});
                out.close();
                authorizingSocket.close();
            } catch (Exception e) {
                // ignore
            }
            return connection;
        } catch (Exception e) {
            Log.e("TEOSLOGGING", "ADB connection failed: " + e.getMessage());
        }

        return connection;
    }

    /**
     * Tries the candidates in list order and caches the first that passes pathIsWriteableInShell.
     * Each probe can wait up to 5000 ms, so a run where every candidate fails blocks for roughly
     * that long per entry.
     */
    public static String writeableCacheDir(final Context context) {
        if (_writeableCacheDir == null) {

            List<String> availablePaths = new ArrayList<>();

            File extCacheDir = context.getExternalCacheDir();
            if (extCacheDir != null)
                availablePaths.add(extCacheDir.getAbsolutePath());

            availablePaths.add("/sdcard/Android/data/com.ixveza.lite.player/cache");

            for (File file : context.getExternalMediaDirs())
                availablePaths.add(file.getAbsolutePath());

            availablePaths.add("/storage/emulated/legacy/Android/data/com.ixveza.lite.player/cache");
            availablePaths.add("/storage/emulated/0/Android/data/com.ixveza.lite.player/cache");
            availablePaths.add("/sdcard/Android/media/com.ixveza.lite.player");
            availablePaths.add("/storage/emulated/legacy/Android/media/com.ixveza.lite.player");

            for (String writeablePath : availablePaths) {
                if (pathIsWriteableInShell(writeablePath, context)) {
                    _writeableCacheDir = writeablePath;
                    Log.d("", "Will access files via " + writeablePath);
                    break;
                } else {
                    Log.d("", "Can not access files via " + writeablePath);
                }
            }
        }
        return _writeableCacheDir;
    }

    /**
     * Deletes any old testfile first so a stale file cannot pass. It then writes a random int
     * through the ADB shell, waits up to 5000 ms, and reads the file back through the app's own
     * file access. For example, the value -12345 gives the command echo '-12345' > path/testfile.
     * The path passes only if the shell write and the app read both work.
     */
    private static boolean pathIsWriteableInShell(String path, final Context context) {
        File file = new File(path + "/testfile");
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String randNumVal = String.valueOf(new Random().nextInt());
        String command = String.format("echo '" + randNumVal + "' > %s/testfile", path);
        UUID id = enqueueCommand(command, AdbUtil.PRIORITY_CHECK_CASTING, context).getId();
        waitForAdbCommand(id, 5000);

        File checkFile = new File(path + "/testfile");
        try (FileInputStream inputStream = new FileInputStream(checkFile)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            reader.close();
            // A missing file, an empty file, or an I/O error all give false.
            return line != null && line.contains(randNumVal);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
