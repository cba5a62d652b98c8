package host;

/** Stand-in host: a loader's side of a run, for the server and the client. */
public interface LoaderSide extends Hooks, ClientHooks {
    /** The mod's id, from its metadata. */
    String modId();
}
