// Stand-in for androidx.biometric BiometricPrompt.PromptInfo (served only by Google's Maven).
package androidx.biometric;

/**
 * Prompt info: a is the title, b the subtitle, c the description and d the negative button text.
 */
public final class r_2 {
    public CharSequence a;
    public CharSequence b;
    public CharSequence c;
    public CharSequence d;

    public r_2 a() {
        return this;
    }
}
