/*
 * Runs a task only while holding an exclusive lock on a given file, and returns false instead of
 * waiting when the lock is busy.
 */
package cn.ku52.taishan.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class Lock {

    /**
     * 持有文件锁时运行，锁已被占用时不运行并返回false
     */
    public boolean mutexRun(String lockFile, Runnable runnable) {
        File file = new File(lockFile).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
             FileChannel channel = raf.getChannel()) {
            FileLock lock;
            try {
                // A lock held by another process gives null, and one already held in this JVM
                // throws OverlappingFileLockException; both count as busy.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                return false;
            }
            if (lock == null) {
                return false;
            }
            try {
                runnable.run();
            } finally {
                // Released in finally so that a failing task still frees the lock.
                lock.release();
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
