package webview.compat;

/** A feature that has a name and can tell whether it is supported. */
public interface ApiFeatureSpec {

    String getName();

    boolean isSupported();
}
