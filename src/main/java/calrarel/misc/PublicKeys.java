package calrarel.misc;

/**
 * The key handlers that CalraRel.globalKey* hand each key to.
 */
public interface PublicKeys {
    public void __keyPressed(int keyCode);

    public void __keyRepeated(int keyCode);

    public void __keyReleased(int keyCode);
}
