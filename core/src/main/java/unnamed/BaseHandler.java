package unnamed;

/**
 * Marks a message handler; ExtendedHandler combines it with BodyChunk.
 */
public interface BaseHandler {

}
