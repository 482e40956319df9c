package unnamed;

/**
 * Work run each time a scheduler's alarm fires.
 */
public interface Sampler {

    /** Takes one sample. */
    void sample();

    /** Called when the sampler's alarm is removed from its scheduler, to drop any state. */
    void reset();
}
