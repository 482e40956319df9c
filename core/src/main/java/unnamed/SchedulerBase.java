package unnamed;

/**
 * Base of the schedulers: each has its own id, and optionally a handler on whose thread its
 * samplers run.
 */
public abstract class SchedulerBase {
    protected final int schedulerId;
    protected final SamplingHandler handler;

    protected SchedulerBase(int id, SamplingHandler handler) {
        this.schedulerId = id;
        this.handler = handler;
    }

    /**
     * The id an alarm is known by in its container: the scheduler id in the upper 16 bits, the
     * alarm id in the lower 16 bits.
     */
    protected int toContainerId(int id) {
        // Example: scheduler 3 and alarm 1 give 0x00030001. Only the alarm id's low 16 bits count,
        // so alarm ids 1 and 65537 give the same container id.
        return (schedulerId << 16) | (id & 0xFFFF);
    }
}
