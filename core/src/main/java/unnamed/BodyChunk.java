package unnamed;

/**
 * Marks a handler of message body chunks; ExtendedHandler combines it with BaseHandler.
 */
public interface BodyChunk {

}
