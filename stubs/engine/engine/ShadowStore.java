package engine;

import com.obvovel.chefscore.Store;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for Store's natives. */
@Implements(Store.class)
public class ShadowStore
{
	@Implementation protected void OnProductUpdate(String productId, String description, String price, long priceForCountingCents) { Engine.log("Store.OnProductUpdate", productId, description, price, priceForCountingCents); }
	@Implementation protected void OnProductsUpdate() { Engine.log("Store.OnProductsUpdate"); }
	@Implementation protected void VerifyTransaction(String receipt, String signature, String transactionId) { Engine.log("Store.VerifyTransaction", receipt, signature, transactionId); }
	@Implementation protected void UserCancel(String productId, String description, String price, long priceForCountingCents) { Engine.log("Store.UserCancel", productId, description, price, priceForCountingCents); }
}
