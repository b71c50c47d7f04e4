/*
 * Exports operations to a timestamped CSV file under Finmonitor/reports on external storage. A
 * header row is written first, then one row per operation from the operations provider. reportType
 * 0 writes an account and category layout; any other value writes a from/to account and currency
 * layout. The locale flag chosen in the constructor fixes the field separator, the file charset
 * and the decimal separator for every number written.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportExport extends SimpleSpiceRequest<File> {
	public static final String TAG = "ru";

	/**
	 * The separator is either "," or ";", paired with a decimal point of "." or "," so numbers
	 * never contain the field separator.
	 */
	private final String separator;
	private final String charset;
	private final DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
	private final int reportType;
	private final String selection;

	/**
	 * File names are precise to the second. A second export in the same second reuses the name,
	 * and FileOutputStream overwrites that file.
	 */
	private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.ENGLISH);
	private static final DateFormat CSV_DATE_FORMAT = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH);


	/**
	 * locale 0 gives comma fields, UTF-8 and "." decimals. Any other value gives semicolon fields,
	 * Cp1251 and "," decimals.
	 */
	public ReportExport(int type, int locale, String selection) {
		super(File.class);

		this.reportType = type;
		this.selection = selection;
		final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		if (locale == 0) {
			separator = ",";
			charset = "UTF-8";
			symbols.setDecimalSeparator('.');
		} else {
			separator = ";";
			charset = "Cp1251";
			symbols.setDecimalSeparator(',');
		}
		numberFormat.setDecimalFormatSymbols(symbols);
		// With no grouping and up to ten fraction digits, 1234.5 prints as "1234.5" or "1234,5"
		// and never with thousands marks.
		numberFormat.setMaximumFractionDigits(10);
		numberFormat.setGroupingUsed(false);
	}


	@Override
	public File loadData() throws IOException {
		final Context context = FinmonitorApp.instance;
		final String rootPath = Environment.getExternalStorageDirectory().toString() + "/Finmonitor/reports/";
		final String fileName = "Report-" + FILE_DATE_FORMAT.format(new Date()) + ".csv";
		final File directory = new File(rootPath);
		final File file = new File(rootPath, fileName);

		boolean success = true;
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				// A failed mkdirs is still accepted if the directory exists by then.
				if (!directory.isDirectory()) {
					success = false;
				}
			}
		}
		if (success && !file.exists()) {
			if (!file.createNewFile()) {
				success = false;
			}
		}
		if (success) {
			final FileOutputStream fos = new FileOutputStream(file);
			final OutputStreamWriter out = new OutputStreamWriter(fos, charset);

			writeHeader(context, out);

			// Rows with a taskId are excluded, and type 2 is also excluded in report type 0. Rows
			// are ordered by confirmed, then newest date, then highest _id.
			final Cursor cursor = context.getContentResolver().query(OperationContract.baseUri, null,
					DatabaseUtils.concatenateWhere(selection,
							"operation.taskId IS NULL" + (reportType == 0 ? " AND operation.type<>2" : "")),
					null, "operation.confirmed, operation.date DESC, _id DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final String[] operationTypes = context.getResources().getStringArray(R.array.operation_types);

					do {
						final int type = cursor.getInt(cursor.getColumnIndex("type"));
						out.write(CSV_DATE_FORMAT.format(EntityUtils.parseTimestamp(cursor.getString
								(cursor.getColumnIndex("date")))) + separator);
						// The type column is an index into the operation_types string array.
						out.write("\"" + operationTypes[type] + "\"" + separator);
						if (reportType == 0) {
							// Type 0 rows use the source account and currency columns; every other
							// type uses the target columns.
							out.write("\"" + cursor.getString(cursor.getColumnIndex(type == 0 ?
									"fa_name" : "ta_name")) + "\"" + separator);
							out.write("\"" + cursor.getString(cursor.getColumnIndex("categoryGroup")) + "\"" + separator);
							out.write("\"" + cursor.getString(cursor.getColumnIndex("category_name")) + "\"" + separator);
							out.write("\"" + cursor.getString(cursor.getColumnIndex(type == 0 ?
									"fc_symbol" : "tc_symbol")) + "\"" + separator);
							// Type 0 sums are negated. A sum of 50 with curdirCount 2 writes -50,
							// 2 and a total of -100.
							final double sum = cursor.getDouble(cursor.getColumnIndex("sum")) * (type == 0 ? -1 : 1);
							out.write(numberFormat.format(sum) + separator);
							final double curdirCount = cursor.getDouble(cursor.getColumnIndex("curdirCount"));
							out.write(numberFormat.format(curdirCount) + separator);
							out.write(numberFormat.format(sum * curdirCount) + separator);
						} else {
							out.write("\"" + cursor.getString(cursor.getColumnIndex("fa_name")) + "\"" + separator);
							out.write("\"" + cursor.getString(cursor.getColumnIndex("ta_name")) + "\"" + separator);
							out.write("\"" + cursor.getString(cursor.getColumnIndex("fc_symbol")) + "\"" + separator);
							out.write("\"" + cursor.getString(cursor.getColumnIndex("tc_symbol")) + "\"" + separator);
							final double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
							out.write(numberFormat.format(sum) + separator);
							final int curdirCount = (int) cursor.getDouble(cursor.getColumnIndex("curdirCount"));
							final double rate = cursor.getDouble(cursor.getColumnIndex("currencyRate"));
							if (rate != -1) {
								// curdirCount 1 multiplies by the rate and any other value
								// divides. A sum of 100 at rate 2 gives 200 or 50.
								out.write(numberFormat.format(curdirCount == 1 ? (sum * rate) : (sum / rate)) + separator);
								out.write(numberFormat.format(rate) + separator);
							} else {
								// A rate of -1 writes two empty quoted fields, keeping the column
								// count equal to the header.
								out.write("\"\"" + separator);
								out.write("\"\"" + separator);
							}
						}
						int idx = cursor.getColumnIndex("comment");
						if (!cursor.isNull(idx)) {
							out.write("\"" + cursor.getString(idx) + "\"" + separator);
						} else {
							out.write("\"\"" + separator);
						}
						// Every row, like the header, ends with a trailing separator before the
						// newline.
						out.write("\n");
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Closing the writer also closes the wrapped FileOutputStream.
			out.close();
		} else {
			// Thrown when the directory or file could not be created, before anything is written.
			throw new FileNotFoundException();
		}
		return file;
	}

	/**
	 * Builds one header line whose columns match the row layout. For reportType 1 that is date,
	 * type, from account, to account, currency 1, currency 2, sum 1, sum 2, rate and comment.
	 * Otherwise it is date, type, account, category group, category, currency, sum, count, total
	 * and comment, each followed by the separator.
	 */
	private void writeHeader(Context context, OutputStreamWriter out) throws IOException {

		String title = context.getString(R.string.currency);
		String secondCurrency = "";
		final String title2;
		if (reportType == 1) {
			secondCurrency = title + " 2" + separator;
			title2 = " 1" + separator + context.getString(R.string.sum) + " 2" + separator + context.getString(R.string.rate);
			title = title + " 1";
		} else {
			title2 = separator + context.getString(R.string.count) + separator + context.getString(R.string.total);
		}

		out.write(context.getString(R.string.date) + separator +
				context.getString(R.string.type) + separator +
				context.getString(reportType == 1 ? R.string.from_account : R.string.account) + separator +
				(reportType == 0 ? context.getString(R.string.category_group) + separator : "") +
				context.getString(reportType == 1 ? R.string.to_account : R.string.category) + separator + title +
				separator + secondCurrency + context.getString(R.string.sum) + title2 + separator
				+ context.getString(R.string.comment) + separator + "\n");
	}
}
