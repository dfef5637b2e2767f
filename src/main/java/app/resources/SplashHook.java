package app.resources;

// What the activity shows while it starts; a message that must be read pauses it.
public interface SplashHook {
    void pause();
}
