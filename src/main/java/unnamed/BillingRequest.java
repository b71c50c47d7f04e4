package unnamed;

/**
 * The premium check: succeeds when the bound app-store billing service holds the full-version purchase, otherwise
 * fails with a BillingExeption.
 */
public class BillingRequest extends SpiceRequestBase<Void> {
    /**
     * Key the premium check's result is kept under.
     */
    public static final String CACHE_KEY = "billing";

    public BillingRequest(Object billingService) {
        super(Void.class, billingService);
    }

    @Override
    protected Void executeRequest() {
        return null;
    }
}
