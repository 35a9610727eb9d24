/*
 * Robolectric tests that drive Documento through its buttons, share dialog, permission answers and
 * activity results. They check the outcome in MainActivity's static fields, files under the Opra
 * folders of external storage, toasts, started intents and the pagato flag in the SALVATAGGI
 * preferences. setUp resets the static document, name and giapagato, because statics outlive a
 * single test. The billing tests bind a fake IInAppBillingService for the exact intent IabHelper
 * binds, so purchases complete without a store; the other tests run with no billing service bound.
 */
package com.raldanix.realtime.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.raldanix.realtime.ocr.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainActivity.nuovo_documento = "Hello\nworld";
        MainActivity.nome_documento = "Memo";
        IabHelper.giapagato = false;
    }

    /**
     * setup runs create, start and resume; idling the main looper then runs work posted during
     * creation, before the test looks at the screen.
     */
    private Documento open() {
        Documento documento = Robolectric.buildActivity(Documento.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return documento;
    }

    /**
     * commit writes synchronously, so the flag is set before open builds the activity.
     */
    private void pay() {
        app.getSharedPreferences("SALVATAGGI", Context.MODE_PRIVATE).edit().putBoolean("pagato", true).commit();
    }

    /**
     * Example: file("PDF", "Memo.pdf") is Opra/PDF/Memo.pdf under the external storage root.
     */
    private static File file(String folder, String name) {
        return new File(Environment.getExternalStorageDirectory(), "Opra/" + folder + "/" + name);
    }

    private static String text(Documento documento, int id) {
        return ((EditText) documento.findViewById(id)).getText().toString();
    }

    /**
     * Clicks Share, then the given entry of the dialog it opens. The tests use 0 for the PDF
     * choice and 1 for sharing to another app.
     */
    private static void share(Documento documento, int item) {
        documento.findViewById(R.id.Share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void editorShowsTheTextAndNameAndAnEmptyNameGetsADocumentName() {
        Documento documento = open();
        assertEquals("Hello\nworld", text(documento, R.id.editText));
        assertEquals("Memo", text(documento, R.id.nome_documento));
        // With an empty name, the second open must generate one of the form Document_ followed by
        // 8 digits, an underscore and 6 digits.
        MainActivity.nome_documento = "";
        assertTrue(text(open(), R.id.nome_documento).matches("Document_\\d{8}_\\d{6}"));
    }

    @Test
    public void returnAndBackKeepTextAndNameAndResetTheBackCount() {
        // The same checks run once for the Return button and once for the back key.
        for (boolean back : new boolean[]{false, true}) {
            Documento documento = open();
            // Set to 1 so that the expected 0 proves that leaving the editor resets it.
            OcrCaptureActivity.backButtonCount = 1;
            ((EditText) documento.findViewById(R.id.editText)).setText("Changed " + back);
            if (back) {
                documento.onBackPressed();
            } else {
                documento.findViewById(R.id.Return).performClick();
            }
            assertEquals("Changed " + back, MainActivity.nuovo_documento);
            assertEquals("Memo", MainActivity.nome_documento);
            assertEquals(0, OcrCaptureActivity.backButtonCount);
            assertEquals("Text Saved!", ShadowToast.getTextOfLatestToast());
            assertTrue(documento.isFinishing());
        }
    }

    @Test
    public void saveWritesTheDocumentUnderItsName() throws Exception {
        open().findViewById(R.id.Save).performClick();
        // The file must hold the header followed by the exact text; it is the same header that
        // MemoList strips when reading.
        assertEquals("*** Powered by OPRA - RealTime OCR Android App***\n\nHello\nworld",
                new String(Files.readAllBytes(file("Document", "Memo.txt").toPath())));
    }

    @Test
    public void shareOtherSendsTheTextAsPlainText() {
        Documento documento = open();
        share(documento, 1);
        Intent sent = shadowOf(documento).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Only the end is checked, so text before the final newline is allowed.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nHello\nworld"));
    }

    @Test
    public void sharePdfWritesThePdfAndOpensIt() throws Exception {
        // Paid first: unpaid, the PDF entry only shows the buy message, as the unpaid test checks.
        pay();
        Documento documento = open();
        share(documento, 0);
        File pdf = file("PDF", "Memo.pdf");
        // Conteggio gives 3 lines of 21 points for the two short lines.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("/MediaBox [0 0 612 63]"));
        Intent view = shadowOf(documento).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer must be pointed at the same file that was written.
        assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
    }

    @Test
    public void newSavesThenStartsAFreshDocument() {
        pay();
        Documento documento = open();
        documento.findViewById(R.id.New).performClick();
        // New saves the current document before clearing the editor, the static text and the name.
        assertTrue(file("Document", "Memo.txt").exists());
        assertEquals("", text(documento, R.id.editText));
        assertTrue(text(documento, R.id.nome_documento).startsWith("Document_"));
        assertEquals("", MainActivity.nuovo_documento);
    }

    @Test
    public void deleteAsksThenRemovesTheDocumentOnlyOnYes() {
        Documento documento = open();
        documento.findViewById(R.id.Save).performClick();
        documento.findViewById(R.id.Delete).performClick();
        // No is pressed first and the file must survive. Idling runs the dialog's click handling
        // before each check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file("Document", "Memo.txt").exists());
        documento.findViewById(R.id.Delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file("Document", "Memo.txt").exists());
        assertEquals("", text(documento, R.id.editText));
        assertTrue(text(documento, R.id.nome_documento).startsWith("Document_"));
    }

    @Test
    public void storagePermissionIsRequestedAndItsResultShown() {
        Documento documento = open();
        ShadowActivity.PermissionsRequest request = shadowOf(documento).getLastRequestedPermission();
        // Index 1 holds the storage permission, so the request asks for more than one permission
        // at once.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        // A single result entry is enough for the expected toast; the denied case reuses the same
        // request code.
        documento.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        documento.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidActionsWithoutAStoreAskToBuyAndWriteNothing() {
        // No fake store is bound here, so no purchase can complete; New, Open and the PDF share
        // each only show the buy message.
        Documento documento = open();
        for (int id : new int[]{R.id.New, R.id.Open}) {
            documento.findViewById(id).performClick();
            assertEquals("Buy full version to use this feature.", ShadowToast.getTextOfLatestToast());
            // Reset so that each click's toast is checked on its own.
            ShadowToast.reset();
        }
        share(documento, 0);
        assertEquals("Buy full version to use this feature.", ShadowToast.getTextOfLatestToast());
        // Nothing is saved and the activity stays open with its text, so the unpaid clicks did
        // none of their work.
        assertFalse(file("Document", "Memo.txt").exists());
        assertFalse(file("PDF", "Memo.pdf").exists());
        assertFalse(documento.isFinishing());
        assertEquals("Hello\nworld", text(documento, R.id.editText));
    }

    @Test
    public void offlineAsksForAConnection() {
        Documento documento = open();
        // A null active network stands for being offline. The expected latest toast is the
        // connection prompt, not the buy message.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        documento.findViewById(R.id.New).performClick();
        assertEquals("Turn on Internet connection before proceeding", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Binds a stub for the intent IabHelper.startSetup uses. Billing is supported, getBuyIntent
     * returns the given bundle, getPurchases returns null and consume reports 0.
     */
    private void storeAnswers(final Bundle buyIntent) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
                    @Override
                    public int isBillingSupported(int apiVersion, String packageName, String type) {
                        return IabHelper.BILLING_RESPONSE_RESULT_OK;
                    }

                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        return buyIntent;
                    }

                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        // A null bundle makes queryInventoryAsync report an IABHELPER_ERROR result
                        // instead of an inventory of purchases.
                        return null;
                    }

                    @Override
                    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                        return 0;
                    }
                });
    }

    private boolean paid() {
        return app.getSharedPreferences("SALVATAGGI", Context.MODE_PRIVATE).getBoolean("pagato", false);
    }

    @Test
    public void aStoreAnsweringAlreadyOwnedUnlocksAndTheActionRuns() {
        Bundle answer = new Bundle();
        // ITEM_ALREADY_OWNED makes storeResult set giapagato. The test expects that to store the
        // paid flag and to let New go on to save and confirm.
        answer.putInt("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        storeAnswers(answer);
        open().findViewById(R.id.New).performClick();
        assertTrue(paid());
        assertTrue(file("Document", "Memo.txt").exists());
        assertEquals("New document created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseThroughTheStoreFlowUnlocks() {
        Bundle answer = new Bundle();
        // A bundle with only BUY_INTENT reads as response 0, so the purchase flow starts the
        // intent sender.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        storeAnswers(answer);
        Documento documento = open();
        documento.findViewById(R.id.Open).performClick();
        // The request code is taken from the started intent sender, so the forwarded result
        // matches the code the helper saved.
        int requestCode = shadowOf(documento).getLastIntentSenderRequest().requestCode;
        // An OK result carrying purchase JSON; handleActivityResult parses it into a Purchase
        // before the listener runs.
        documento.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"id_full_opra01\",\"purchaseToken\":\"t\"}"));
        assertTrue(paid());
        assertEquals("Great! You can now use this feature!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openListsTheSavedDocumentsAndPicksOne() {
        pay();
        Documento first = open();
        // Two documents, Memo and Other, are saved so that the list has two entries.
        first.findViewById(R.id.Save).performClick();
        MainActivity.nuovo_documento = "Other text";
        MainActivity.nome_documento = "Other";
        Documento documento = open();
        documento.findViewById(R.id.Save).performClick();
        documento.findViewById(R.id.Open).performClick();
        // Open, when paid, finishes the editor; its started intent is used to build MemoList.
        assertTrue(documento.isFinishing());

        MemoList list = Robolectric.buildActivity(MemoList.class, shadowOf(documento).getNextStartedActivity()).setup().get();
        // listFiles gives no set order, so the Memo entry is found by name; with two entries, the
        // other index is 1.
        int memo = list.getListAdapter().getItem(0).equals("Memo") ? 0 : 1;
        shadowOf(list.getListView()).performItemClick(memo);
        assertTrue(list.isFinishing());
        // Built from MemoList's started intent. The saved header must be gone from the text, and
        // the name must lack .txt.
        Documento opened = Robolectric.buildActivity(Documento.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Hello\nworld", text(opened, R.id.editText));
        assertEquals("Memo", text(opened, R.id.nome_documento));
    }
}
