package listeners;

/** Told by ExitPageManager whether the promoted-apps list for the exit page is ready. */
public interface ExitPageListener {
    void onExitAdFailed();

    void onExitAdShown();
}
