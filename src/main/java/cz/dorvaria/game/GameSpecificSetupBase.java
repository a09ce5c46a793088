package cz.dorvaria.game;

/**
 * Game-specific setup like licensing key, unlock product name and game regime.
 *
 */
public abstract class GameSpecificSetupBase {

    /**
     * Your BASE-64 of public key as got from PlayStore.
     */
    public abstract String getBase64EncodedPublicKey();

    /**
     *  When used in-app purchase, customize product name
     */
    public static final String DEFAULT_PRODUCT_UNLOCK = "game_unlock";
    /**
     * Subclasses override this to use a different in-app product id.
     */
    public String getGameUnlockProductName() {
        return DEFAULT_PRODUCT_UNLOCK;
    }

    /**
     * Possible game regimes: DEMO, PMQ_LICENSING, FULL, FORBIDDEN
     */
    protected enum GameRegime
    {
        DEMO, PMQ_LICENSING, FULL, FORBIDDEN,
    }

    /**
     *  Default type of the regime
     */
    public GameRegime getGameRegime() {
        // Subclasses must override this to get any regime other than DEMO.
        return GameRegime.DEMO;
    }
}
