/*
 * Combines BodyChunk and BaseHandler into one type and adds no members.
 */
package unnamed;

public interface ExtendedHandler extends BodyChunk, BaseHandler {

}
