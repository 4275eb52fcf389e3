// Stand-in for androidx.biometric BiometricPrompt.PromptInfo (see BiometricPrompt).
package androidx.biometric;

/**
 * Prompt info: the title, subtitle, description and negative button text of the prompt.
 */
public final class PromptInfo {
    public CharSequence title;
    public CharSequence subtitle;
    public CharSequence description;
    public CharSequence negativeButtonText;

    /**
     * Returns itself unchecked, whereas androidx's builder throws when the title is empty.
     */
    public PromptInfo build() {
        return this;
    }
}
