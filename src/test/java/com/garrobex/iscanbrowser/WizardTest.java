/*
 * Drives the rule wizards under Robolectric on top of a MobileList that has just finished loading
 * a page, with a WFR manager built beside it. Each test picks a rule type with chooseWizard and
 * builds the screen from the intent the manager started. It then works the screen's pages, dialogs
 * and page bridges, and passes the result back through returnToManager, which checks that one row
 * was added and returns that rule. The helpers drain the main looper around actions, because
 * dialogs and page changes are posted rather than done at once.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrobex.iscanbrowser.wizard.AutofillSetupActivity;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.iscanbrowser.wizard.PageCtrlWithNameMappingActivity;
import com.garrobex.iscanbrowser.wizard.SelectFieldFragment;
import com.garrobex.iscanbrowser.wizard.SelectSubmitButtonFragment;
import com.garrobex.iscanbrowser.wizard.TargetFragment;
import com.garrobex.iscanbrowser.wizard.WFRWizardActivity;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three rule wizards, started from the WFR manager on the page MobileList shows. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	/**
	 * Kept so stopBrowser can destroy MobileList after each test.
	 */
	ActivityController<MobileList> m_controller;
	/**
	 * Its web view provides the page URL, and its bridge receives the element list in the autofill
	 * test.
	 */
	MobileList m_main;
	/**
	 * Built directly, not from MobileList's menu; the wizard results are delivered to it.
	 */
	WFRManagerActivity m_manager;

	@Before
	public void openManagerOnAPage() {
		// the device manager binds its Bluetooth service; Robolectric hands it the service's binder
		Application app = RuntimeEnvironment.getApplication();
		// Registered before the activity is built, because MobileList binds the service as it is
		// created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		m_controller = Robolectric.buildActivity(MobileList.class).setup();
		m_main = m_controller.get();
		// the page the wizards work on is the one the browser last finished loading
		shadowOf(m_main.m_WebView).getWebViewClient().onPageFinished(m_main.m_WebView, "https://shop.example/order");
		// Built after the page has finished loading, so the screens it starts see that URL.
		m_manager = Robolectric.buildActivity(WFRManagerActivity.class).setup().get();
	}

	@After
	public void stopBrowser() {
		m_controller.pause().stop().destroy();
		// the rules saved by the manager live in the app folder, outside the test's app data
		new java.io.File(MobileList.APP_FOLDER, Constants.WFR_FILENAME).delete();
	}

	/**
	 * Taps a field and a submit element in the page, ticks only-if-empty, moves through the pages
	 * and saves a SETUP CONTROL ID rule.
	 */
	@Test
	public void tapAFieldWizardSavesASetupControlIdRule() throws Exception {
		Intent intent = chooseWizard(0);
		WFRWizardActivity wizard = Robolectric.buildActivity(WFRWizardActivity.class, intent).setup().get();
		idle();
		ViewPager pager = wizard.findViewById(R.id.pager);
		WebView page = page(wizard, SelectFieldFragment.class).getView().findViewById(R.id.webViewFragment);
		assertEquals("https://shop.example/order", shadowOf(page).getLastLoadedUrl());
		// the tapped field, then the element to click, are reported by the page's scripts
		callJs(shadowOf(page).getJavascriptInterface("h"), "getInputID", "qty");
		idle();
		page = page(wizard, SelectSubmitButtonFragment.class).getView().findViewById(R.id.webViewFragment);
		callJs(shadowOf(page).getJavascriptInterface("h1"), "getInputID", "btnOrder");
		idle();
		// Page 2 is the target page, which shows the field and click element reported by the two
		// bridges.
		assertEquals(2, pager.getCurrentItem());
		View target = page(wizard, TargetFragment.class).getView();
		assertEquals("qty", ((TextView) target.findViewById(R.id.tv_field)).getText().toString());
		assertEquals("btnOrder", ((TextView) target.findViewById(R.id.tv_click_element)).getText().toString());
		((CheckBox) target.findViewById(R.id.chbOnlyIfEmpty)).setChecked(true);
		target.findViewById(R.id.btnNext).performClick();
		idle();
		// Applying the rule to this URL is preselected.
		assertTrue(((RadioButton) wizard.findViewById(R.id.radio_apply_for_this_url)).isChecked());
		pager.setCurrentItem(4);
		idle();
		// going back a page and forward again keeps the chosen field
		pager.setCurrentItem(3);
		idle();
		pager.setCurrentItem(4);
		idle();
		assertEquals("qty", ((TextView) wizard.findViewById(R.id.tvWFRTargetInputIDorName2)).getText().toString());
		wizard.findViewById(R.id.btnSaveWFR).performClick();

		BaseWFR rule = returnToManager(wizard, intent);
		assertTrue(rule instanceof WFRSetupControlId);
		assertEquals("qty", ((WFRSetupControlId) rule).getControlID());
		assertEquals("shop.example/order", ((WFRSetupControlId) rule).getApplyForURL());
		assertTrue(rule.getOnlyIfEmptyEnable());
		assertEquals("btnOrder", rule.getClickElement());
		assertTrue(rule.getActive());
	}

	/**
	 * Chooses any site on the active-field wizard and checks that the saved rule holds an empty
	 * apply-for URL.
	 */
	@Test
	public void activeFieldWizardSavesARuleForAnySite() throws Exception {
		Intent intent = chooseWizard(1);
		WFRWizardActivity wizard = Robolectric.buildActivity(WFRWizardActivity.class, intent).setup().get();
		idle();
		((RadioButton) wizard.findViewById(R.id.radio_any_site)).setChecked(true);
		wizard.findViewById(R.id.btnNext).performClick();
		idle();
		// The summary shows Any site, while the rule stores an empty URL.
		assertEquals("Any site", ((TextView) wizard.findViewById(R.id.tvWFRURL)).getText().toString());
		wizard.findViewById(R.id.btnSaveWFR).performClick();

		BaseWFR rule = returnToManager(wizard, intent);
		assertTrue(rule instanceof WFRActiveFieldPost);
		assertEquals("", ((WFRActiveFieldPost) rule).getApplyForURL());
	}

	/**
	 * Runs the autofill setup against MobileList's page, maps one control to an item and checks
	 * the saved mapping.
	 */
	@Test
	public void autofillRuleMapsThePagesControlsFoundByMobileList() throws Exception {
		Intent intent = chooseWizard(4);
		AutofillSetupActivity setup = Robolectric.buildActivity(AutofillSetupActivity.class, intent).setup().get();
		assertEquals("https://shop.example/order", ((TextView) setup.findViewById(R.id.tvURL)).getText().toString());
		setup.findViewById(R.id.btnStartAutoFillSetup).performClick();
		// Starting the setup makes MobileList load a javascript: URL to search the page.
		assertTrue(shadowOf(m_main.m_WebView).getLastLoadedUrl().startsWith("javascript:"));
		// the page answers MobileList's search through its bridge
		Object bridge = shadowOf(m_main.m_WebView).getJavascriptInterface("iSBSettings");
		// The page reports its element ids as newline-separated text, here first and zip.
		bridge.getClass().getMethod("onElementsFound", String.class).invoke(bridge, "first\nzip");
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		Intent mappingIntent = shadowOf(setup).getNextStartedActivityForResult().intent;

		PageCtrlWithNameMappingActivity mapping = Robolectric.buildActivity(PageCtrlWithNameMappingActivity.class, mappingIntent).setup().get();
		mapping.findViewById(R.id.btnSave).performClick();
		// Saving with nothing assigned shows this toast instead of finishing.
		assertEquals("Please make at least one assignment", ShadowToast.getTextOfLatestToast());
		ListView controls = mapping.findViewById(R.id.lvMapping);
		int iZip = position(controls, "zip");
		// Clicking a row opens the dialog of items, and chooseItem picks one from it.
		controls.performItemClick(controls.getAdapter().getView(iZip, null, controls), iZip, iZip);
		idle();
		chooseItem(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[PageCtrlWithNameMappingActivity.DAK]);
		mapping.findViewById(R.id.btnSave).performClick();
		shadowOf(setup).receiveResult(mappingIntent, shadowOf(mapping).getResultCode(), shadowOf(mapping).getResultIntent());

		BaseWFR rule = returnToManager(setup, intent);
		assertTrue(rule instanceof WFRAutofill);
		HashMap<String, String> map = ((WFRAutofill) rule).getPagectrlWithNameMapping();
		assertEquals("Zip (DAK)", map.get("zip"));
		// A control left unassigned is saved as None rather than left out.
		assertEquals("None", map.get("first"));
		assertEquals("https://shop.example/order", ((WFRAutofill) rule).getApplyForURL());
	}

	/**
	 * Opens the setup in edit mode with a saved mapping and sets zip to item 0, which leaves no
	 * control assigned, so saving is refused.
	 */
	@Test
	public void editedAutofillRuleCanUnassignAControl() {
		HashMap<String, String> saved = new HashMap<String, String>();
		saved.put("zip", "Zip (DAK)");
		saved.put("first", "None");
		AutofillSetupActivity setup = Robolectric.buildActivity(AutofillSetupActivity.class, new Intent()
				.putExtra("edit", true).putExtra("url", "https://shop.example/order").putExtra("elementIDs", saved)).setup().get();
		// In edit mode the mapping screen is started at once, without a page search.
		Intent mappingIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		PageCtrlWithNameMappingActivity mapping = Robolectric.buildActivity(PageCtrlWithNameMappingActivity.class, mappingIntent).setup().get();
		ListView controls = mapping.findViewById(R.id.lvMapping);
		int iZip = position(controls, "zip");
		controls.performItemClick(controls.getAdapter().getView(iZip, null, controls), iZip, iZip);
		idle();
		chooseItem(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[0]);
		mapping.findViewById(R.id.btnSave).performClick();
		assertEquals("Please make at least one assignment", ShadowToast.getTextOfLatestToast());
		// The refused save leaves the mapping screen open.
		assertFalse(mapping.isFinishing());
	}

	//---- helpers --------------------------------------------------------------------------------

	/** "+" in the manager, "Use wizard?" Yes, then the chosen rule type: the activity it starts. */
	Intent chooseWizard(int iType) {
		// The type is chosen by its position in the list; the click passes a row view built from
		// the adapter.
		m_manager.findViewById(R.id.imageButtonAdd).performClick();
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = types.getListView();
		list.performItemClick(list.getAdapter().getView(iType, null, list), iType, iType);
		idle();
		return shadowOf(m_manager).getNextStartedActivityForResult().intent;
	}

	/** The finished screen's result goes back to the manager, which saves it as its last rule. */
	BaseWFR returnToManager(Activity screen, Intent intent) {
		// The screen must have finished with RESULT_OK before its result is passed on.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		ListView rules = m_manager.findViewById(R.id.listView1);
		int iBefore = rules.getAdapter().getCount();
		shadowOf(m_manager).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertEquals(iBefore + 1, rules.getAdapter().getCount());
		// New rules are appended, so the new one sits at the old count.
		return (BaseWFR) rules.getAdapter().getItem(iBefore);
	}

	static Fragment page(WFRWizardActivity wizard, Class<?> cls) {
		// Searched by class, not by pager index; it fails when that page's fragment has not been
		// created yet.
		for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no page " + cls.getSimpleName());
	}

	static void callJs(Object bridge, String strMethod, String strArg) throws Exception {
		Method m = bridge.getClass().getMethod(strMethod, String.class);
		// getMethod finds only public methods, but the bridge's class may not be public, and
		// without this invoke could throw.
		m.setAccessible(true);
		m.invoke(bridge, strArg);
	}

	static int position(ListView list, String strText) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh, and each is matched on its element id text.
			TextView id = list.getAdapter().getView(i, null, list).findViewById(R.id.tvElemntID);
			if (strText.equals(id.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + strText);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's text field (if text is given) and presses a button. */
	static void answerDialog(String strText, int iButton) {
		// Idles first so that a dialog shown by a posted action is already the latest one.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (strText != null) {
			find(dialog.getWindow().getDecorView(), EditText.class).setText(strText);
		}
		dialog.getButton(iButton).performClick();
		idle();
	}

	static void chooseItem(String strItem) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared through String.valueOf, so the adapter's items need not be
			// strings.
			if (strItem.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + strItem);
	}

	/**
	 * A depth-first search in child order that returns the first view of the class, the given view
	 * itself included, and null when there is none.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
