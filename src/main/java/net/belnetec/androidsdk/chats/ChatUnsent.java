/*
 * Keeps each unsent chat message as a text file named by its message id, under an 'unsent'
 * directory for the current account and this chat. File reads, writes, deletes and scans run in
 * submission order on one low-priority single-thread executor, so an add followed by a remove of
 * the same id happens in that order. get delivers its result through a Handler bound to the thread
 * that built the store, while scan results reach the consumer on the executor thread. check is the
 * only synchronous call, and dispose shuts the executor down.
 */
package net.belnetec.androidsdk.chats;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LowPriorityThreadFactory;

final class ChatUnsent {
    private final String _chatId;
    /**
     * Bound to the thread that created the store; get posts its results there.
     */
    private final Handler _handler;
    /**
     * A single worker thread keeps this chat's file operations in submission order.
     */
    private final ExecutorService _executor;

    public ChatUnsent(String chatId) {
        _chatId = chatId;
        _handler = new Handler();
        _executor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
    }

    public void scanMessages(final MessagesListConsumer consumer) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                consumer.accept(scanMessages());
            }
        });
    }

    /**
     * Posts nothing when the file is missing or cannot be read, so in those cases the consumer is
     * never called.
     */
    public void get(final ChatMessageId msgId, final MessageConsumer consumer) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = generateFileName(msgId);
                    // This runs on the executor thread, so any add or remove submitted earlier has
                    // already completed.
                    if (ChatUnsent.this.check(msgId)) {
                        final String message = IOHelper.readAllText(file);
                        Log.fv("Saved message %s: %s", file.getPath(), message);

                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                consumer.accept(msgId, message);
                            }
                        });
                    }
                } catch (IOException ex) {
                    Log.fw("Error while reading chat message from cache: %s", ex.toString());
                }
            }
        });
    }

    /**
     * The id is generated and returned at once, while the write happens later on the executor. A
     * failed write is only logged, leaving the id with no file.
     */
    public ChatMessageId add(final String message) {
        final ChatMessageId msgId = ChatMessageId.Random();
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = generateFileName(msgId);
                    Log.fv("Write message '%s' to %s", message, file.getPath());
                    IOHelper.writeAllText(file, message);
                } catch (IOException ex) {
                    Log.fw("Error while writing chat message to cache: %s", ex.toString());
                }
            }
        });

        return msgId;
    }

    /**
     * A missing file makes File.delete return false; the log line is written either way.
     */
    public void remove(final ChatMessageId msgId) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                File file = generateFileName(msgId);
                file.delete();
                Log.fv("Saved message %s deleted", file.getPath());
            }
        });
    }

    /**
     * A synchronous existence check on the caller's thread; it can run before queued writes or
     * deletes finish.
     */
    public boolean check(ChatMessageId msgId) {
        return generateFileName(msgId).exists();
    }

    /**
     * Tasks already queued still run, but any submitted afterwards are rejected.
     */
    public void dispose() {
        _executor.shutdown();
    }
    

    // *** private
    
    interface MessageConsumer { void accept(ChatMessageId msgId, String message); }
    interface MessagesListConsumer { void accept(ChatMessageId[] msgIds); }

    /**
     * Returns ids ordered by file modification time, oldest first, or an empty array when the
     * directory does not exist. Every file name in the directory is taken as an id.
     */
    private ChatMessageId[] scanMessages() {
        ChatMessageId[] ids;
        final File cacheDir = cacheDir();
        if (cacheDir.isDirectory()) {
            ChatUnsent.FileInfo[] filesInfo = scanFiles(cacheDir);
            Arrays.sort(filesInfo, new Comparator<ChatUnsent.FileInfo>() {
                @Override
                public int compare(ChatUnsent.FileInfo lhs, ChatUnsent.FileInfo rhs) {
                    // Compares the values rather than subtracting them, so large time differences
                    // cannot overflow an int.
                    return lhs.modTime < rhs.modTime ? -1 : (lhs.modTime == rhs.modTime ? 0 : 1);
                }
            });
            ids = new ChatMessageId[filesInfo.length];
            for (int i = 0; i < filesInfo.length; ++i) {
                ids[i] = new ChatMessageId(filesInfo[i].name);
            }
            Log.fd("%d saved chat messages found", ids.length);
        } else {
            Log.fv("%s is not exists", cacheDir);
            ids = new ChatMessageId[0];
        }
        return ids;
    }

    private FileInfo[] scanFiles(File cacheDir) {
        final File files[] = cacheDir.listFiles();
        final FileInfo[] filesInfo = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            filesInfo[i] = new FileInfo(files[i]);
        }
        return filesInfo;
    }

    /**
     * The file name is the id's string form, which scanMessages turns back into ids.
     */
    private File generateFileName(ChatMessageId id) {
        return new File(cacheDir(), id.toString());
    }

    private File cacheDir() {
        // Resolved on every call from the current main account, so the path follows whichever
        // account is active at that moment.
        final File chatsCacheDir = new File(ClientConfig.getFilesDirForAccount(SdkInternal.getMainAccount().getId()), "chats");
        return new File(new File(chatsCacheDir, _chatId), "unsent");
    }

    /**
     * Taking lastModified once per file means the sort compares fixed values instead of querying
     * the file system on each comparison.
     */
    class FileInfo {
        public final String name;
        public final long modTime;

        public FileInfo(File file) {
            name = file.getName();
            modTime = file.lastModified();
        }
    }
}
