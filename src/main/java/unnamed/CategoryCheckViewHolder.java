/*
 * Lets the user tick spending and income categories on one step with back and next buttons.
 * Ticking a box inserts a fixed category row, and in the same request tries to insert the
 * category's group. Unticking deletes that category row. The request manager runs these writes in
 * the background. loadCategories and uncheckCategory copy stored state into the boxes with
 * listeners detached, so restoring the view never turns into new writes. Group rows get a remote
 * id built from the group id and a per-installation id kept in default shared preferences. Back
 * and next clicks are passed to the step listener.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Acts as the change listener for every category box and, through the click wiring in the
 * constructor, as the click listener for the back and next buttons. The base class must provide
 * the click-listener type, because the constructor hands this instance to setOnClickListener.
 */
public class CategoryCheckViewHolder extends BaseViewHolder implements CheckBox.OnCheckedChangeListener
{
  /**
   * There are twenty-six category boxes, one for each category id from 1000 to 1025. The id
   * mapping is spelled out twice, once in onCheckedChanged and again in loadCategories and
   * uncheckCategory, so adding a box means editing all three switches plus the constructor and the
   * detach and reattach lists.
   */
  private final CheckBox cbGifts;
  private final CheckBox cbFitness;
  private final CheckBox cbUtility;
  private final CheckBox cbRent;
  private final CheckBox cbElectricity;
  private final CheckBox cbPhone;
  private final CheckBox cbInternet;
  private final CheckBox cbClothes;
  private final CheckBox cbGoods;
  private final CheckBox cbTreatment;
  private final CheckBox cbDrugs;
  private final CheckBox cbGames;
  private final CheckBox cbEntertainment;
  private final CheckBox cbDrinks;
  private final CheckBox cbDinner;
  private final CheckBox cbGrocery;
  private final CheckBox cbMetro;
  private final CheckBox cbFuel;
  private final CheckBox cbMaintenance;
  private final CheckBox cbRepair;
  private final CheckBox cbWash;
  private final CheckBox cbTax;
  private final CheckBox cbSalary;
  private final CheckBox cbAdvancePayment;
  private final CheckBox cbExtraEarnings;
  private final CheckBox cbOther;
  /**
   * Public so the owner can reach the next button directly, for example to enable or hide it;
   * clicks on it are already routed to callbacks.onNext.
   */
  public final View nextButton;
  /**
   * Receives onBack and onNext; it is never told about category changes, which go straight to
   * storage.
   */
  private final StepListener callbacks;
  /**
   * Runs every insert and delete this holder issues. It is also captured by the anonymous failure
   * listener in addCategory to start the fallback insert.
   */
  final SpiceServiceBinder2 requestManager;

  /**
   * Every id looked up here must exist in the item layout; a missing one leaves a null field and
   * the first setOnCheckedChangeListener call on it throws.
   */
  public CategoryCheckViewHolder(View itemView, SpiceServiceBinder2 requestManager, StepListener callbacks)
  {
    super(itemView);

    this.requestManager = requestManager;
    this.callbacks = callbacks;

    cbGifts = (CheckBox) itemView.findViewById(R.id.cb_gifts);
    cbFitness = (CheckBox) itemView.findViewById(R.id.cb_fitness);

    cbUtility = (CheckBox) itemView.findViewById(R.id.cb_utility);
    cbRent = (CheckBox) itemView.findViewById(R.id.cb_rent);
    cbElectricity = (CheckBox) itemView.findViewById(R.id.cb_electricity);
    cbPhone = (CheckBox) itemView.findViewById(R.id.cb_phone);
    cbInternet = (CheckBox) itemView.findViewById(R.id.cb_internet);

    cbClothes = (CheckBox) itemView.findViewById(R.id.cb_clothes);

    cbGoods = (CheckBox) itemView.findViewById(R.id.cb_goods);

    cbTreatment = (CheckBox) itemView.findViewById(R.id.cb_treatment);
    cbDrugs = (CheckBox) itemView.findViewById(R.id.cb_drugs);

    cbGames = (CheckBox) itemView.findViewById(R.id.cb_games);
    cbEntertainment = (CheckBox) itemView.findViewById(R.id.cb_entertainment);

    cbDrinks = (CheckBox) itemView.findViewById(R.id.cb_drinks);
    cbDinner = (CheckBox) itemView.findViewById(R.id.cb_dinner);
    cbGrocery = (CheckBox) itemView.findViewById(R.id.cb_grocery);

    cbMetro = (CheckBox) itemView.findViewById(R.id.cb_metro);
    cbFuel = (CheckBox) itemView.findViewById(R.id.cb_fuel);
    cbMaintenance = (CheckBox) itemView.findViewById(R.id.cb_maintenace);
    cbRepair = (CheckBox) itemView.findViewById(R.id.cb_repair);
    cbWash = (CheckBox) itemView.findViewById(R.id.cb_wash);

    cbTax = (CheckBox) itemView.findViewById(R.id.cb_tax);

    cbSalary = (CheckBox) itemView.findViewById(R.id.cb_salary);
    cbAdvancePayment = (CheckBox) itemView.findViewById(R.id.cb_advance_payment);
    cbExtraEarnings = (CheckBox) itemView.findViewById(R.id.cb_extra_earnings);

    cbOther = (CheckBox) itemView.findViewById(R.id.cb_other);

    // Listeners are attached only after all boxes are found, so a box checked in the layout's
    // initial state does not fire a write during construction.
    cbGifts.setOnCheckedChangeListener(this);
    cbFitness.setOnCheckedChangeListener(this);

    cbUtility.setOnCheckedChangeListener(this);
    cbRent.setOnCheckedChangeListener(this);
    cbElectricity.setOnCheckedChangeListener(this);
    cbPhone.setOnCheckedChangeListener(this);
    cbInternet.setOnCheckedChangeListener(this);

    cbClothes.setOnCheckedChangeListener(this);

    cbGoods.setOnCheckedChangeListener(this);

    cbTreatment.setOnCheckedChangeListener(this);
    cbDrugs.setOnCheckedChangeListener(this);

    cbGames.setOnCheckedChangeListener(this);
    cbEntertainment.setOnCheckedChangeListener(this);

    cbDrinks.setOnCheckedChangeListener(this);
    cbDinner.setOnCheckedChangeListener(this);
    cbGrocery.setOnCheckedChangeListener(this);

    cbMetro.setOnCheckedChangeListener(this);
    cbFuel.setOnCheckedChangeListener(this);
    cbMaintenance.setOnCheckedChangeListener(this);
    cbRepair.setOnCheckedChangeListener(this);
    cbWash.setOnCheckedChangeListener(this);

    cbTax.setOnCheckedChangeListener(this);

    cbSalary.setOnCheckedChangeListener(this);
    cbAdvancePayment.setOnCheckedChangeListener(this);
    cbExtraEarnings.setOnCheckedChangeListener(this);

    cbOther.setOnCheckedChangeListener(this);

    // The back button is only wired for clicks, not kept in a field, because nothing else here
    // needs it.
    itemView.findViewById(R.id.btn_back).setOnClickListener(this);

    nextButton = itemView.findViewById(R.id.btn_next);
    nextButton.setOnClickListener(this);
  }

  /**
   * Any other clicked view id falls through the switch and is ignored.
   */
  @Override
  public void onClick(View view)
  {
    switch(view.getId())
    {
      case R.id.btn_back:
        callbacks.onBack();
        break;
      case R.id.btn_next:
        callbacks.onNext();
        break;
    }
  }

  /*
    1000 - drinks
    1001 - dinner
    1002 - grocery
    1003 - utility
    1004 - rent
    1005 - electricity
    1006 - phone
    1007 - internet
    1008 - tax
    1009 - fitness
    1010 - clothes
    1011 - goods
    1012 - gifts
    1013 - treatment
    1014 - drugs
    1015 - games
    1016 - entertainment
    1017 - fuel
    1018 - maintenance
    1019 - repair
    1020 - wash
    1021 - metro
    1022 - salary
    1023 - advance payment
    1024 - extra earnings
    1025 - other
  */

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
  {
    // Each case maps one box to a fixed category id plus the resources for its name, color and
    // group. Checking inserts and unchecking deletes, so every real toggle is a storage write. For
    // example, ticking drinks calls addCategory(1000, drinks, 0, 1011, green, 1000, food,
    // blue_light). That creates category 1000 in food group 1000, and unticking it deletes
    // category row 1000. Group ids run from 1000 to 1008 and overlap category ids numerically, but
    // they are written to a different URI.
    switch(compoundButton.getId())
    {
      // Drinks, dinner and grocery share group 1000 with the same name and color. Repeating the
      // group values for each category keeps every insert self-contained.
      case R.id.cb_drinks:
        if(checked)
          addCategory(1000, R.string.drinks, 0, 1011, R.color.green, 1000, R.string.food, R.color.blue_light);
        else
          removeCategory(1000);
        break;

      case R.id.cb_dinner:
        if(checked)
          addCategory(1001, R.string.dinner, 0, 1007, R.color.deep_orange, 1000, R.string.food, R.color.blue_light);
        else
          removeCategory(1001);
        break;

      case R.id.cb_grocery:
        if(checked)
          addCategory(1002, R.string.grocery, 0, 1005, R.color.brown, 1000, R.string.food, R.color.blue_light);
        else
          removeCategory(1002);
        break;

      case R.id.cb_utility:
        if(checked)
          addCategory(1003, R.string.utility, 0, 1026, R.color.indigo, 1001, R.string.payments, R.color.red_dark);
        else
          removeCategory(1003);
        break;

      case R.id.cb_rent:
        if(checked)
          addCategory(1004, R.string.rent, 0, 1004, R.color.cyan, 1001, R.string.payments, R.color.red_dark);
        else
          removeCategory(1004);
        break;

      case R.id.cb_electricity:
        if(checked)
          addCategory(1005, R.string.electricity, 0, 1025, R.color.orange, 1001, R.string.payments, R.color.red_dark);
        else
          removeCategory(1005);
        break;

      case R.id.cb_phone:
        if(checked)
          addCategory(1006, R.string.phone, 0, 1027, R.color.green_light, 1001, R.string.payments, R.color.red_dark);
        else
          removeCategory(1006);
        break;

      case R.id.cb_internet:
        if(checked)
          addCategory(1007, R.string.internet, 0, 1030, R.color.blue_light, 1001, R.string.payments, R.color.red_dark);
        else
          removeCategory(1007);
        break;

      case R.id.cb_tax:
        if(checked)
          addCategory(1008, R.string.tax, 0, 1000, R.color.pink, 1001, R.string.payments, R.color.red_dark);
        else
          removeCategory(1008);
        break;

      case R.id.cb_fitness:
        if(checked)
          addCategory(1009, R.string.fitness, 0, 1038, R.color.deep_purple, 1002, R.string.sport, R.color.brown_dark);
        else
          removeCategory(1009);
        break;

      case R.id.cb_clothes:
        if(checked)
          addCategory(1010, R.string.clothes, 0, 1006, R.color.blue_dark, 1003, R.string.store, R.color.cyan_dark);
        else
          removeCategory(1010);
        break;

      case R.id.cb_goods:
        if(checked)
          addCategory(1011, R.string.goods, 0, 1024, R.color.purple, 1003, R.string.store, R.color.cyan_dark);
        else
          removeCategory(1011);
        break;

      case R.id.cb_gifts:
        if(checked)
          addCategory(1012, R.string.gifts, 0, 1029, R.color.teal_dark, 1003, R.string.store, R.color.cyan_dark);
        else
          removeCategory(1012);
        break;

      case R.id.cb_treatment:
        if(checked)
          addCategory(1013, R.string.treatment, 0, 1036, R.color.blue, 1004, R.string.medicine, R.color.green_dark);
        else
          removeCategory(1013);
        break;

      case R.id.cb_drugs:
        if(checked)
          addCategory(1014, R.string.drugs, 0, 1035, R.color.red_dark, 1004, R.string.medicine, R.color.green_dark);
        else
          removeCategory(1014);
        break;

      case R.id.cb_games:
        if(checked)
          addCategory(1015, R.string.games, 0, 1028, R.color.green_dark, 1005, R.string.rest, R.color.orange_dark);
        else
          removeCategory(1015);
        break;

      case R.id.cb_entertainment:
        if(checked)
          addCategory(1016, R.string.entertainment, 0, 1010, R.color.blue_gray_dark, 1005, R.string.rest, R.color.orange_dark);
        else
          removeCategory(1016);
        break;

      case R.id.cb_fuel:
        if(checked)
          addCategory(1017, R.string.fuel, 0, 1015, R.color.green_light_dark, 1006, R.string.car, R.color.blue_gray_dark);
        else
          removeCategory(1017);
        break;

      case R.id.cb_maintenace:
        if(checked)
          addCategory(1018, R.string.maintenance, 0, 1016, R.color.brown_dark, 1006, R.string.car, R.color.blue_gray_dark);
        else
          removeCategory(1018);
        break;

      case R.id.cb_repair:
        if(checked)
          addCategory(1019, R.string.repair, 0, 1032, R.color.deep_orange_dark, 1006, R.string.car, R.color.blue_gray_dark);
        else
          removeCategory(1019);
        break;

      case R.id.cb_wash:
        if(checked)
          addCategory(1020, R.string.wash, 0, 1014, R.color.teal, 1006, R.string.car, R.color.blue_gray_dark);
        else
          removeCategory(1020);
        break;

      case R.id.cb_metro:
        if(checked)
          addCategory(1021, R.string.metro, 0, 1018, R.color.cyan_dark, 1007, R.string.transport, R.color.blue_gray_dark);
        else
          removeCategory(1021);
        break;

      // The four boxes in group 1008 (salary, advance payment, extra earnings, other) pass type 1;
      // every other box passes type 0.
      case R.id.cb_salary:
        if(checked)
          addCategory(1022, R.string.salary, 1, 1002, R.color.blue_gray, 1008, R.string.job, R.color.indigo_dark);
        else
          removeCategory(1022);
        break;

      case R.id.cb_advance_payment:
        if(checked)
          addCategory(1023, R.string.advance_payment, 1, 1000, R.color.purple_dark, 1008, R.string.job, R.color.indigo_dark);
        else
          removeCategory(1023);
        break;

      case R.id.cb_extra_earnings:
        if(checked)
          addCategory(1024, R.string.extra_earnings, 1, 1012, R.color.orange_dark, 1008, R.string.job, R.color.indigo_dark);
        else
          removeCategory(1024);
        break;

      case R.id.cb_other:
        if(checked)
          addCategory(1025, R.string.other, 1, 1034, R.color.pink_dark, 1008, R.string.job, R.color.indigo_dark);
        else
          removeCategory(1025);
        break;
    }
  }

  /**
   * Builds one background request that inserts the category row together with a pending insert of
   * its group row. If that request fails, it sends a second request that inserts the category
   * alone. Nothing is returned and success is not reported back; the box stays checked either way.
   */
  private void addCategory(final int categoryId, final int nameRes, final int type, final int icon,
                           final int colorRes, final int groupId, final int groupNameRes, final int groupColorRes)
  {
    // Holds only the group insert; the category's own values travel separately as the main values
    // of InsertOperation.
    final ArrayList<ContentProviderOperation> operations = new ArrayList<>(2);

    // The installation id is created on first use and reused afterwards, so every group remote id
    // on this installation is built from the same id.
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance);
    String instanceId = sp.getString("instanceId", null);
    // Covers both a missing key and an empty stored value. apply() writes asynchronously, but the
    // in-memory preferences already return the new id on the next read.
    if(TextUtils.isEmpty(instanceId))
    {
      instanceId = UUID.randomUUID().toString();
      sp.edit().putString("instanceId", instanceId).apply();
    }
    // Group remote id is derived from the group id and this installation's id
    final String groupRemoteId = UUID.nameUUIDFromBytes((groupId + instanceId).getBytes()).toString();
    // Group names and colors are resolved from resources at insert time. The stored name therefore
    // follows the device language at that moment, and the color is stored as a resolved ARGB int
    // rather than a resource id.
    ContentValues groupValues = new ContentValues();
    // The group's local _id is the small fixed number from the caller, while remoteId is the
    // name-based UUID. For group 1000 and installation id "abc", the UUID is built from the bytes
    // of "1000abc" using the platform default charset. The same inputs always give the same UUID.
    groupValues.put("_id", groupId);
    groupValues.put("remoteId", groupRemoteId);
    groupValues.put("name", FinmonitorApp.instance.getString(groupNameRes));
    groupValues.put("color", ContextCompat.getColor(FinmonitorApp.instance, groupColorRes));
    // The group insert is built but not applied here; it is handed to InsertOperation below, which
    // decides when to run it.
    operations.add(ContentProviderOperation.newInsert(CategoryGroupColumns.CONTENT_URI).withValues(groupValues).build());

    // Declared final because the anonymous failure listener reuses these same values for the
    // fallback insert.
    final ContentValues values = new ContentValues();
    values.put("_id", categoryId);
    values.put("name", FinmonitorApp.instance.getString(nameRes));
    // The category points at its group by the string remote id, not the numeric group _id. The
    // fallback insert can therefore reference a group that was never written in that request.
    values.put("groupId", groupRemoteId);
    // The type comes straight from onCheckedChanged: 1 for the four boxes of group 1008 and 0 for
    // all others.
    values.put("type", type);
    // Every category created from this screen is stored with useDefault set to 0.
    values.put("useDefault", 0);
    // Color, like the group color, is resolved through ContextCompat.getColor so that the stored
    // value is the same kind of int on every API level.
    values.put("color", ContextCompat.getColor(FinmonitorApp.instance, colorRes));
    values.put("icon", icon);

    // The null third argument matches the null passed to the fallback InsertTask. The operations
    // list carries the group insert alongside the category values.
    requestManager.execute(new InsertOperation(
            CategoryColumns.CONTENT_URI,
            values,
            null,
            operations
    ), new RequestListener2<InsertResult>()
    {
      // Any failure of the combined request triggers this retry with the category values alone.
      // The retry passes a null listener, so its own outcome is not observed and there is no
      // further fallback.
      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        // Fall back to inserting the category alone
        requestManager.execute(new InsertTask(CategoryColumns.CONTENT_URI, values, null), null);
      }

      // Intentionally empty: a successful insert needs no view update because the box is already
      // checked.
      @Override
      public void onRequestSuccess(final InsertResult insertResult)
      {
      }
    });
  }

  /**
   * Deletes only the category row by its fixed id. The group row stays, even if no checked
   * category still refers to it.
   */
  private void removeCategory(int categoryId)
  {
    // The row is addressed by appending the id to the category URI, so the null selection and null
    // arguments are enough. The null listener means delete failures are not surfaced and the box
    // stays unchecked.
    requestManager.execute(new DeleteRowsTask(
            ContentUris.withAppendedId(CategoryColumns.CONTENT_URI, categoryId),
            null,
            null
    ), null);
  }

  /**
   * Ticks the box for each category id in the cursor. The cursor must already sit on a valid first
   * row, because the do-while reads the current row before it calls moveToNext; an empty or
   * unpositioned cursor fails on the first getInt. Boxes whose ids are absent are left as they
   * were, not unchecked, and ids outside 1000–1025 are ignored.
   */
  public void loadCategories(Cursor cursor)
  {
    // All listeners are detached first, because each setChecked(true) below would otherwise call
    // onCheckedChanged and insert the already-stored category again.
    cbGifts.setOnCheckedChangeListener(null);
    cbFitness.setOnCheckedChangeListener(null);
    cbUtility.setOnCheckedChangeListener(null);
    cbRent.setOnCheckedChangeListener(null);
    cbElectricity.setOnCheckedChangeListener(null);
    cbPhone.setOnCheckedChangeListener(null);
    cbInternet.setOnCheckedChangeListener(null);
    cbClothes.setOnCheckedChangeListener(null);
    cbGoods.setOnCheckedChangeListener(null);
    cbTreatment.setOnCheckedChangeListener(null);
    cbDrugs.setOnCheckedChangeListener(null);
    cbGames.setOnCheckedChangeListener(null);
    cbEntertainment.setOnCheckedChangeListener(null);
    cbDrinks.setOnCheckedChangeListener(null);
    cbDinner.setOnCheckedChangeListener(null);
    cbGrocery.setOnCheckedChangeListener(null);
    cbMetro.setOnCheckedChangeListener(null);
    cbFuel.setOnCheckedChangeListener(null);
    cbMaintenance.setOnCheckedChangeListener(null);
    cbRepair.setOnCheckedChangeListener(null);
    cbWash.setOnCheckedChangeListener(null);
    cbTax.setOnCheckedChangeListener(null);
    cbSalary.setOnCheckedChangeListener(null);
    cbAdvancePayment.setOnCheckedChangeListener(null);
    cbExtraEarnings.setOnCheckedChangeListener(null);
    cbOther.setOnCheckedChangeListener(null);

    // Walks every row from the current position to the end; the cursor is left after its last row
    // and is not closed here.
    do
    {
      // Reads only the _id column, looked up by name on every row. The column must be present in
      // the cursor's projection.
      final int categoryId = cursor.getInt(cursor.getColumnIndex("_id"));
      // Uses the same id-to-box mapping as onCheckedChanged, in reverse. For example, a row with
      // _id 1017 ticks the fuel box.
      switch(categoryId)
      {
        case 1000:
          cbDrinks.setChecked(true);
          break;
        case 1001:
          cbDinner.setChecked(true);
          break;
        case 1002:
          cbGrocery.setChecked(true);
          break;
        case 1003:
          cbUtility.setChecked(true);
          break;
        case 1004:
          cbRent.setChecked(true);
          break;
        case 1005:
          cbElectricity.setChecked(true);
          break;
        case 1006:
          cbPhone.setChecked(true);
          break;
        case 1007:
          cbInternet.setChecked(true);
          break;
        case 1008:
          cbTax.setChecked(true);
          break;
        case 1009:
          cbFitness.setChecked(true);
          break;
        case 1010:
          cbClothes.setChecked(true);
          break;
        case 1011:
          cbGoods.setChecked(true);
          break;
        case 1012:
          cbGifts.setChecked(true);
          break;
        case 1013:
          cbTreatment.setChecked(true);
          break;
        case 1014:
          cbDrugs.setChecked(true);
          break;
        case 1015:
          cbGames.setChecked(true);
          break;
        case 1016:
          cbEntertainment.setChecked(true);
          break;
        case 1017:
          cbFuel.setChecked(true);
          break;
        case 1018:
          cbMaintenance.setChecked(true);
          break;
        case 1019:
          cbRepair.setChecked(true);
          break;
        case 1020:
          cbWash.setChecked(true);
          break;
        case 1021:
          cbMetro.setChecked(true);
          break;
        case 1022:
          cbSalary.setChecked(true);
          break;
        case 1023:
          cbAdvancePayment.setChecked(true);
          break;
        case 1024:
          cbExtraEarnings.setChecked(true);
          break;
        case 1025:
          cbOther.setChecked(true);
          break;
      }
    }
    while(cursor.moveToNext());

    // Listeners are reattached only after the loop finishes, so later user toggles write to
    // storage again; every box detached above is restored.
    cbGifts.setOnCheckedChangeListener(this);
    cbFitness.setOnCheckedChangeListener(this);
    cbUtility.setOnCheckedChangeListener(this);
    cbRent.setOnCheckedChangeListener(this);
    cbElectricity.setOnCheckedChangeListener(this);
    cbPhone.setOnCheckedChangeListener(this);
    cbInternet.setOnCheckedChangeListener(this);
    cbClothes.setOnCheckedChangeListener(this);
    cbGoods.setOnCheckedChangeListener(this);
    cbTreatment.setOnCheckedChangeListener(this);
    cbDrugs.setOnCheckedChangeListener(this);
    cbGames.setOnCheckedChangeListener(this);
    cbEntertainment.setOnCheckedChangeListener(this);
    cbDrinks.setOnCheckedChangeListener(this);
    cbDinner.setOnCheckedChangeListener(this);
    cbGrocery.setOnCheckedChangeListener(this);
    cbMetro.setOnCheckedChangeListener(this);
    cbFuel.setOnCheckedChangeListener(this);
    cbMaintenance.setOnCheckedChangeListener(this);
    cbRepair.setOnCheckedChangeListener(this);
    cbWash.setOnCheckedChangeListener(this);
    cbTax.setOnCheckedChangeListener(this);
    cbSalary.setOnCheckedChangeListener(this);
    cbAdvancePayment.setOnCheckedChangeListener(this);
    cbExtraEarnings.setOnCheckedChangeListener(this);
    cbOther.setOnCheckedChangeListener(this);
  }

  /**
   * Unchecks one box without calling onCheckedChanged, so the view can show a category as gone
   * without sending another delete. Unknown ids do nothing.
   */
  public void uncheckCategory(int categoryId)
  {
    // Each case uses the same id mapping as loadCategories. Only the one box for the given id has
    // its listener touched.
    switch(categoryId)
    {
      case 1000:
        // Detach, change, reattach: the order matters, because calling setChecked(false) with the
        // listener attached would run removeCategory for this id.
        cbDrinks.setOnCheckedChangeListener(null);
        cbDrinks.setChecked(false);
        cbDrinks.setOnCheckedChangeListener(this);
        break;
      case 1001:
        cbDinner.setOnCheckedChangeListener(null);
        cbDinner.setChecked(false);
        cbDinner.setOnCheckedChangeListener(this);
        break;
      case 1002:
        cbGrocery.setOnCheckedChangeListener(null);
        cbGrocery.setChecked(false);
        cbGrocery.setOnCheckedChangeListener(this);
        break;
      case 1003:
        cbUtility.setOnCheckedChangeListener(null);
        cbUtility.setChecked(false);
        cbUtility.setOnCheckedChangeListener(this);
        break;
      case 1004:
        cbRent.setOnCheckedChangeListener(null);
        cbRent.setChecked(false);
        cbRent.setOnCheckedChangeListener(this);
        break;
      case 1005:
        cbElectricity.setOnCheckedChangeListener(null);
        cbElectricity.setChecked(false);
        cbElectricity.setOnCheckedChangeListener(this);
        break;
      case 1006:
        cbPhone.setOnCheckedChangeListener(null);
        cbPhone.setChecked(false);
        cbPhone.setOnCheckedChangeListener(this);
        break;
      case 1007:
        cbInternet.setOnCheckedChangeListener(null);
        cbInternet.setChecked(false);
        cbInternet.setOnCheckedChangeListener(this);
        break;
      case 1008:
        cbTax.setOnCheckedChangeListener(null);
        cbTax.setChecked(false);
        cbTax.setOnCheckedChangeListener(this);
        break;
      case 1009:
        cbFitness.setOnCheckedChangeListener(null);
        cbFitness.setChecked(false);
        cbFitness.setOnCheckedChangeListener(this);
        break;
      case 1010:
        cbClothes.setOnCheckedChangeListener(null);
        cbClothes.setChecked(false);
        cbClothes.setOnCheckedChangeListener(this);
        break;
      case 1011:
        cbGoods.setOnCheckedChangeListener(null);
        cbGoods.setChecked(false);
        cbGoods.setOnCheckedChangeListener(this);
        break;
      case 1012:
        cbGifts.setOnCheckedChangeListener(null);
        cbGifts.setChecked(false);
        cbGifts.setOnCheckedChangeListener(this);
        break;
      case 1013:
        cbTreatment.setOnCheckedChangeListener(null);
        cbTreatment.setChecked(false);
        cbTreatment.setOnCheckedChangeListener(this);
        break;
      case 1014:
        cbDrugs.setOnCheckedChangeListener(null);
        cbDrugs.setChecked(false);
        cbDrugs.setOnCheckedChangeListener(this);
        break;
      case 1015:
        cbGames.setOnCheckedChangeListener(null);
        cbGames.setChecked(false);
        cbGames.setOnCheckedChangeListener(this);
        break;
      case 1016:
        cbEntertainment.setOnCheckedChangeListener(null);
        cbEntertainment.setChecked(false);
        cbEntertainment.setOnCheckedChangeListener(this);
        break;
      case 1017:
        cbFuel.setOnCheckedChangeListener(null);
        cbFuel.setChecked(false);
        cbFuel.setOnCheckedChangeListener(this);
        break;
      case 1018:
        cbMaintenance.setOnCheckedChangeListener(null);
        cbMaintenance.setChecked(false);
        cbMaintenance.setOnCheckedChangeListener(this);
        break;
      case 1019:
        cbRepair.setOnCheckedChangeListener(null);
        cbRepair.setChecked(false);
        cbRepair.setOnCheckedChangeListener(this);
        break;
      case 1020:
        cbWash.setOnCheckedChangeListener(null);
        cbWash.setChecked(false);
        cbWash.setOnCheckedChangeListener(this);
        break;
      case 1021:
        cbMetro.setOnCheckedChangeListener(null);
        cbMetro.setChecked(false);
        cbMetro.setOnCheckedChangeListener(this);
        break;
      case 1022:
        cbSalary.setOnCheckedChangeListener(null);
        cbSalary.setChecked(false);
        cbSalary.setOnCheckedChangeListener(this);
        break;
      case 1023:
        cbAdvancePayment.setOnCheckedChangeListener(null);
        cbAdvancePayment.setChecked(false);
        cbAdvancePayment.setOnCheckedChangeListener(this);
        break;
      case 1024:
        cbExtraEarnings.setOnCheckedChangeListener(null);
        cbExtraEarnings.setChecked(false);
        cbExtraEarnings.setOnCheckedChangeListener(this);
        break;
      case 1025:
        cbOther.setOnCheckedChangeListener(null);
        cbOther.setChecked(false);
        cbOther.setOnCheckedChangeListener(this);
        break;
    }
  }
}
