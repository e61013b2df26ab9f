package stubserver;

/** placeholder */
final class PaymentServer {
    static String handle(Store s, String body) {
        return "";
    }
}
