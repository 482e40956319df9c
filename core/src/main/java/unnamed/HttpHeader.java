package unnamed;

/**
 * A header of an HttpMessage. Nothing in the core reads a header's parts yet, so it has none.
 */
public class HttpHeader {

}
