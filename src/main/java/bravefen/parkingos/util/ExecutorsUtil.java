/*
 * Holds one process-wide cached thread pool that every caller gets through the static getter, so
 * all work shares its threads.
 */
package bravefen.parkingos.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorsUtil {

    // 共享线程池：连接、心跳和每条消息各占一个线程，不设上限
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    public static ExecutorService getExecutorService() {
        return executorService;
    }
}
