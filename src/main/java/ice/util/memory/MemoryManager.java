package ice.util.memory;

/**
 * Tells whether the JVM can still take a given amount of memory.
 */
public class MemoryManager {

    private static final MemoryManager INSTANCE = new MemoryManager();

    /**
     * Returns the shared instance.
     * @return the shared memory manager.
     */
    public static MemoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns whether the JVM can still allocate a number of bytes: its maximum memory less the
     * memory in use.
     * @param bytes the number of bytes wanted.
     * @return <code>true</code> if that much is still available.
     */
    public boolean canAllocate(int bytes) {
        Runtime runtime = Runtime.getRuntime();
        long inUse = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - inUse >= bytes;
    }
}
