package unnamed;

/**
 * Belongs to the code's class hiding: it would load a hidden class from its blocks. No hidden
 * class is part of this build, so it finds none.
 */
public class ByteBlockLoader {

    /**
     * Always throws. DeviceIdentity's first-run lookup of the device id at the back end
     * (searchBackendId) asks for its hidden class here, and therefore fails.
     */
    public static Object invokeWithChar(int kind, int index, char key) throws ClassNotFoundException {
        // Every kind and index fails the same way. Callers never get a null result.
        throw new ClassNotFoundException("No hidden class " + kind + "/" + index);
    }
}
