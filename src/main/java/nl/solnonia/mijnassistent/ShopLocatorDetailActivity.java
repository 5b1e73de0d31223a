package nl.solnonia.mijnassistent;

import android.os.Bundle;
import android.view.View;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.ShopModel;
import nl.solnonia.mijnassistent.views.ShopLocatorDetailView;

/**
 * Shows the details of one shop on a phone; on a tablet the shops locator shows them in place.
 */
public class ShopLocatorDetailActivity extends SolnoNiaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_locator_detail);

		ShopModel shop = (ShopModel) getIntent().getExtras().getSerializable(SolnoNiaDefine.kIntentExtraPraShop);
		((ShopLocatorDetailView) findViewById(R.id.ShopLocatorDetailView)).setShop(shop);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.no_anim, R.anim.fade_out);
	}

	public void cancelPressed(View v) {
		finish();
	}
}
