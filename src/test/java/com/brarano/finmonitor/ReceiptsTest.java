package com.brarano.finmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.InAppBillingService;
import com.brarano.finmonitor.activity.AddReceiptActivity;
import com.brarano.finmonitor.activity.ReceiptPreviewActivity;
import com.brarano.finmonitor.core.opencv.Point;
import com.brarano.finmonitor.core.ui.CroppingView;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import unnamed.AccountColumns;
import unnamed.AppPreferences;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.ConfirmDialog;
import unnamed.CurrencyColumns;
import unnamed.OperationContract;
import unnamed.ReceiptImageUtils;

import static com.brarano.finmonitor.OperationsTest.await;
import static com.brarano.finmonitor.OperationsTest.idle;
import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipts (premium): photo or gallery picture, its outline found and adjusted, the crop, colour, rotation, preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptsTest {
    /**
     * Light paper on a dark table gives the contrast the outline is found by; assertColor tells
     * the two apart.
     */
    private static final int PAPER = Color.rgb(240, 224, 160);
    private static final int TABLE = Color.rgb(40, 40, 60);
    // the receipt's corners on the photo: top-left, top-right, bottom-right, bottom-left
    private static final float[] CORNERS = {100, 60, 300, 40, 320, 260, 80, 240};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        // The rows an expense needs: a currency, an account in it and a category in a group.
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "USD", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cash", "name", "Cash", "balance", 100d, "currencyId", "USD", "color", 2));
        resolver.insert(CategoryGroupColumns.CONTENT_URI, values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "bread", "name", "Bread", "groupId", "food", "type", 0, "color", 4, "icon", 5));
        // The store answers "paid" for the full version, which enables the receipt buttons.
        PremiumTest.installBillingService();
        InAppBillingService.setPurchased("fullversion");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A camera activity that resolves ACTION_IMAGE_CAPTURE, so the editor has one to start.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /**
     * The purchase is static store state; clearing it keeps it out of the next test.
     */
    @After
    public void resetStore() {
        InAppBillingService.setPurchased(null);
    }

    /** A 400x300 photo (times scale): the light receipt with two dark lines of print, on a dark table. */
    static void drawPhoto(OutputStream out, int scale) {
        // The canvas is scaled, so everything below is drawn in 400x300 units whatever the scale.
        Bitmap photo = Bitmap.createBitmap(400 * scale, 300 * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.scale(scale, scale);
        canvas.drawColor(TABLE);
        Path receipt = new Path();
        receipt.moveTo(CORNERS[0], CORNERS[1]);
        // i = 2, 4, 6: the lines to the top-right, bottom-right and bottom-left corners; close()
        // draws the last edge.
        for (int i = 2; i < 8; i += 2) {
            receipt.lineTo(CORNERS[i], CORNERS[i + 1]);
        }
        receipt.close();
        Paint paint = new Paint();
        paint.setColor(PAPER);
        canvas.drawPath(receipt, paint);
        paint.setColor(Color.BLACK);
        // Two print lines inside the receipt (100x6 and 130x6), the dark pixels the
        // black-and-white check counts.
        canvas.drawRect(130, 100, 230, 106, paint);
        canvas.drawRect(130, 130, 260, 136, paint);
        // JPEG at 95 shifts colours a little, hence the per-channel tolerance of assertColor.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    /** Opens a new expense, waits for the store to answer "paid" and taps a receipt button. */
    static Activity openEditorAndTap(int buttonId) throws Exception {
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        OperationsTest.openNew(activity, R.id.fab_expenseActionButton);
        // The receipt buttons stay disabled until the store has answered.
        await(() -> activity.findViewById(buttonId).isEnabled());
        activity.findViewById(buttonId).performClick();
        idle();
        return activity;
    }

    /** Follows the crop screen the editor started until it shows the outline found on the photo. */
    static Activity openCropScreen(ShadowActivity.IntentForResult crop) throws Exception {
        assertEquals(AddReceiptActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(AddReceiptActivity.class, crop.intent).setup().get();
        // The actions appear only once the outline has been looked for and shown.
        await(() -> cropper.findViewById(R.id.actions_container).getVisibility() == View.VISIBLE);
        return cropper;
    }

    /** Goes on from the crop screen to the receipt editor and waits for the cropped picture. */
    static PhotoView next(Activity cropper) throws Exception {
        cropper.findViewById(R.id.btn_next).performClick();
        // btn_rotate exists only on the receipt editor, and the progress bar goes away once the
        // cropped picture is set.
        await(() -> cropper.findViewById(R.id.btn_rotate) != null
                && cropper.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return cropper.findViewById(R.id.pv_receipt);
    }

    /** Taps a button of the receipt editor and waits for the picture it makes. */
    static Bitmap tap(Activity cropper, int buttonId) throws Exception {
        cropper.findViewById(buttonId).performClick();
        await(() -> cropper.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return ((BitmapDrawable) ((PhotoView) cropper.findViewById(R.id.pv_receipt)).getDrawable()).getBitmap();
    }

    /** Taps "next" on the receipt editor and hands its result to the operation editor, which shows the receipt. */
    static String attach(Activity editor, ShadowActivity.IntentForResult crop, Activity cropper) throws Exception {
        cropper.findViewById(R.id.btn_next).performClick();
        // Finishing here means the result has already been set.
        assertTrue(cropper.isFinishing());
        // The result is handed over by hand, with the request the editor started the crop with.
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ImageView receipt = editor.findViewById(R.id.pv_receipt);
        await(() -> receipt.getDrawable() != null);
        return shadowOf(cropper).getResultIntent().getStringExtra("RECEIPT_IMAGE_PATH");
    }

    static void assertColor(int expected, int actual) {
        // Only RGB is printed; the mask drops alpha.
        String message = String.format("%06x is not %06x", actual & 0xffffff, expected & 0xffffff);
        // Each channel may differ by under 30, enough for JPEG and resampling but not for paper
        // against table.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 30
                && Math.abs(Color.green(expected) - Color.green(actual)) < 30
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 30);
    }

    @Test
    public void photoFromTheCameraIsCroppedToItsAdjustedOutlineAndAttached() throws Exception {
        Activity editor = openEditorAndTap(R.id.btn_camera);
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (OutputStream out = resolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            drawPhoto(out, 1);
        }
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        Activity cropper = openCropScreen(crop);

        CroppingView outline = cropper.findViewById(R.id.cropping_view);
        List<Point> found = outline.getPoints();
        for (int i = 0; i < 4; i++) {
            // Corners are compared in photo pixels with 1.5 px of slack.
            assertEquals(found.toString(), CORNERS[i * 2], found.get(i).x, 1.5);
            assertEquals(found.toString(), CORNERS[i * 2 + 1], found.get(i).y, 1.5);
        }
        // the top-left corner dragged out beyond the photo stops at the photo's corner
        drag(outline, 0, -1000, -1000);
        assertEquals(new Point(0, 0), outline.getPoints().get(0));
        next(cropper);
        attach(editor, crop, cropper);
        OperationsTest.enterAmount(editor, R.id.et_sum, "3");
        editor.findViewById(R.id.btn_save).performClick();
        await(() -> OperationsTest.texts(editor).contains("3 $"));

        String name;
        try (Cursor cursor = resolver.query(OperationContract.baseUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            name = cursor.getString(cursor.getColumnIndexOrThrow("receipt"));
        }
        // stretched to the longer side of each pair: top (0,0)-(300,40) is 303 long, left (0,0)-(80,240) 253
        Bitmap saved = BitmapFactory.decodeFile(new File(ReceiptImageUtils.getReceiptsDir(), name).getPath());
        assertEquals(303, saved.getWidth(), 2);
        assertEquals(253, saved.getHeight(), 2);
        // Near the top-left the crop now holds table, because that corner was dragged out to the
        // photo's own corner.
        assertColor(TABLE, saved.getPixel(4, 4));
        // Three quarters down the middle lies below both print lines, on paper.
        assertColor(PAPER, saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4));
        // The top-right corner kept its found place, so just inside it is paper.
        assertColor(PAPER, saved.getPixel(saved.getWidth() - 8, 8));
    }

    @Test
    public void galleryPictureInColourOrBlackAndWhiteAndRotatedIsAttachedAndPreviewed() throws Exception {
        File picture = new File(app.getFilesDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            drawPhoto(out, 1);
        }
        Activity editor = openEditorAndTap(R.id.btn_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Uri content = FileProvider.getUriForFile(app, "com.brarano.finmonitor.fileprovider", picture);
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(content));
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        Activity cropper = openCropScreen(crop);

        // colour first; the outline found is 241 wide (bottom edge) and 221 high (right edge)
        Bitmap colour = ((BitmapDrawable) next(cropper).getDrawable()).getBitmap();
        assertEquals(241, colour.getWidth(), 2);
        assertEquals(221, colour.getHeight(), 2);
        assertColor(PAPER, colour.getPixel(colour.getWidth() / 2, colour.getHeight() * 3 / 4));

        // black and white: only black print on white paper, and the choice is kept for the next receipt
        Bitmap bw = tap(cropper, R.id.btn_color);
        // Counts the pixels that turned black; the print lines must survive as black.
        int black = 0;
        for (int y = 0; y < bw.getHeight(); y++) {
            for (int x = 0; x < bw.getWidth(); x++) {
                // The picture is grey, so green stands for all three channels.
                int gray = Color.green(bw.getPixel(x, y));
                // Every pixel must be clearly black (under 60) or clearly white (over 195), with
                // no grey between.
                assertTrue(gray + " at " + x + "," + y, gray < 60 || gray > 195);
                black += gray < 60 ? 1 : 0;
            }
        }
        assertTrue(black > 200);
        assertTrue(AppPreferences.isReceiptColorModeEnabled());

        // a quarter turn clockwise: what was at x, y is at height - 1 - y, x
        Bitmap rotated = tap(cropper, R.id.btn_rotate);
        // A quarter turn swaps width and height.
        assertEquals(bw.getHeight(), rotated.getWidth());
        assertEquals(bw.getWidth(), rotated.getHeight());
        int moved = 0;
        for (int y = 0; y < bw.getHeight(); y++) {
            for (int x = 0; x < bw.getWidth(); x++) {
                // Dark or light (threshold 128) at x, y must match at height - 1 - y, x. With a
                // 241x221 picture, (0, 0) goes to (220, 0).
                moved += (Color.green(bw.getPixel(x, y)) < 128) == (Color.green(rotated.getPixel(bw.getHeight() - 1 - y, x)) < 128) ? 0 : 1;
            }
        }
        // Up to 99 mismatches are allowed for edge pixels that lie near the threshold.
        assertTrue(moved + " pixels moved elsewhere", moved < 100);

        String path = attach(editor, crop, cropper);
        editor.findViewById(R.id.pv_receipt).performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals(path, open.getStringExtra("RECEIPT_IMAGE_PATH"));
        Activity preview = Robolectric.buildActivity(ReceiptPreviewActivity.class, open).setup().get();
        PhotoView photo = preview.findViewById(R.id.pv_receipt);
        await(() -> photo.getDrawable() != null);
        // The preview reads the saved file, so its size shows that the turn was saved with it.
        assertEquals(rotated.getWidth(), photo.getDrawable().getIntrinsicWidth());
        assertEquals(rotated.getHeight(), photo.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void receiptIsDeletedFromTheOperation() throws Exception {
        // The receipt file name is what an operation stores in its receipt column.
        try (OutputStream out = new FileOutputStream(new File(ReceiptImageUtils.getReceiptsDir(), "r1"))) {
            drawPhoto(out, 1);
        }
        resolver.insert(OperationContract.baseUri, values("type", 0, "date", "2024-03-05 10:00:00", "fromAccountId", "cash",
                "categoryId", "bread", "sum", 5d, "curdirCount", 1d, "confirmed", 1, "comment", "rolls", "receipt", "r1"));
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        await(() -> OperationsTest.texts(activity).contains("rolls"));
        OperationsTest.tapRow(activity, 0);
        ImageView receipt = activity.findViewById(R.id.pv_receipt);
        await(() -> receipt.getDrawable() != null && activity.findViewById(R.id.btn_delete).isEnabled()
                && OperationsTest.texts(activity).contains("Bread"));

        activity.findViewById(R.id.btn_delete).performClick();
        // The picture is cleared at once. The column only changes on save, which the wait below
        // checks.
        assertNull(receipt.getDrawable());
        activity.findViewById(R.id.btn_save).performClick();
        await(() -> receipt("rolls") == null);
    }

    @Test
    public void storedReceiptIsDeletedFromTheReceiptsListAfterAConfirm() throws Exception {
        for (String name : new String[]{"r1", "r2"}) {
            try (OutputStream out = new FileOutputStream(new File(ReceiptImageUtils.getReceiptsDir(), name))) {
                drawPhoto(out, 1);
            }
        }
        Activity editor = openEditorAndTap(R.id.btn_receipts);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        AddReceiptActivity receipts = Robolectric.buildActivity(AddReceiptActivity.class, pick).setup().get();
        GridView grid = receipts.findViewById(R.id.receipts_grid);
        // Both files in the receipts folder are listed.
        await(() -> grid.getCount() == 2);
        File first = (File) grid.getItemAtPosition(0);

        // Long press is delivered through the grid's listener, as a touch would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ((ConfirmDialog) receipts.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.TAG)).getDialog();
        assertEquals(receipts.getString(R.string.delete_row_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> grid.getCount() == 1);
        // The file is deleted from disk, not only from the list.
        assertFalse(first.exists());
        assertNotEquals(first, grid.getItemAtPosition(0));
    }

    @Test
    public void outlineRulesAndThePremiumGate() throws Exception {
        // a photo turned by its EXIF tag is set upright before the outline is looked for
        File turned = new File(app.getFilesDir(), "turned.jpg");
        try (OutputStream out = new FileOutputStream(turned)) {
            drawPhoto(out, 1);
        }
        // Only the EXIF tag says "turned 90°"; the pixels are still the upright 400x300 drawing.
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        List<Point> outline = outlineOf(turned);
        // Upright the photo is 300x400, and x, y moves to 300 - y, x. The bottom-left corner (80,
        // 240) becomes the new top-left (60, 80), and (320, 260) becomes (40, 320).
        assertEquals(60, outline.get(0).x, 1.5);
        assertEquals(80, outline.get(0).y, 1.5);
        assertEquals(260, outline.get(2).x, 1.5);
        assertEquals(300, outline.get(2).y, 1.5);

        // a photo too large for the GPU to draw (over 2048 pixels wide) is read at half size, outline and all
        File large = new File(app.getFilesDir(), "large.jpg");
        try (OutputStream out = new FileOutputStream(large)) {
            // Scale 6 gives 2400x1800. At half size that is 1200x900, 3 times the 400x300 frame,
            // so (320, 260) is expected near (960, 780).
            drawPhoto(out, 6);
        }
        outline = outlineOf(large);
        assertEquals(CORNERS[4] * 3, outline.get(2).x, 6);
        assertEquals(CORNERS[5] * 3, outline.get(2).y, 6);

        // no light receipt on a dark photo: the whole photo is taken
        File dark = new File(app.getFilesDir(), "dark.jpg");
        try (OutputStream out = new FileOutputStream(dark)) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(TABLE);
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // With nothing found the outline is the whole photo, corners at its width and height (not
        // width - 1).
        assertEquals(List.of(new Point(0, 0), new Point(400, 0), new Point(400, 300), new Point(0, 300)), outlineOf(dark));

        // a file that is no picture: an error, and the crop screen closes
        File text = new File(app.getFilesDir(), "note.jpg");
        // Text bytes under a picture's name, so only decoding can fail.
        Files.write(text.toPath(), "not a picture".getBytes());
        Activity cropper = Robolectric.buildActivity(AddReceiptActivity.class, cropIntent(text)).setup().get();
        await(() -> OperationsTest.texts(cropper).contains(cropper.getString(R.string.operation_error)));
        // The crop screen closes after a delay; two seconds of looper time lets that run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(cropper.isFinishing());

        // a free user meets the premium offer instead of the receipt buttons
        InAppBillingService.setPurchased(null);
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        OperationsTest.openNew(activity, R.id.fab_expenseActionButton);
        // There is nothing to wait for when the buttons stay disabled, so about a second of idling
        // lets the store answer first.
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(activity.findViewById(R.id.btn_camera).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_gallery).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_buy_premium).getVisibility());
    }

    private static Intent cropIntent(File photo) {
        // ACTION_CROP with a path opens the crop screen on that file without the operation editor.
        return new Intent(RuntimeEnvironment.getApplication(), AddReceiptActivity.class).setAction("ACTION_CROP")
                .putExtra("RECEIPT_IMAGE_PATH", photo.getPath());
    }

    /** The outline the crop screen finds on the photo. */
    private static List<Point> outlineOf(File photo) throws Exception {
        Activity cropper = Robolectric.buildActivity(AddReceiptActivity.class, cropIntent(photo)).setup().get();
        await(() -> cropper.findViewById(R.id.actions_container).getVisibility() == View.VISIBLE);
        return ((CroppingView) cropper.findViewById(R.id.cropping_view)).getPoints();
    }

    private String receipt(String comment) {
        try (Cursor cursor = resolver.query(OperationContract.baseUri, null, "operation.comment=?", new String[]{comment}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow("receipt"));
        }
    }

    /** Drags a corner of the outline (0: top-left … 3: bottom-left) by touch to a place on the view. */
    static void drag(CroppingView outline, int corner, float toX, float toY) {
        // The view keeps an 8 dp inset on each side and fits the 400x300 photo inside, centred.
        // This mapping holds only for scale-1 photos.
        float inset = 8 * outline.getResources().getDisplayMetrics().density;
        float scale = Math.min((outline.getWidth() - 2 * inset) / 400, (outline.getHeight() - 2 * inset) / 300);
        Point at = outline.getPoints().get(corner);
        // For a 416x316 px view at density 1: scale = min(400/400, 300/300) = 1, so corner (100,
        // 60) is at (108, 68).
        float x = (outline.getWidth() - 400 * scale) / 2 + at.x * scale;
        float y = (outline.getHeight() - 300 * scale) / 2 + at.y * scale;
        long now = SystemClock.uptimeMillis();
        // Down on the corner, then move and up at the target, all with one timestamp.
        outline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        outline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        outline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
