package f1;

public final class b_2 {
    // Read by SecureElementManager into an unused local; no value depends on it.
    public static int a;
}
