package requests.notepad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
