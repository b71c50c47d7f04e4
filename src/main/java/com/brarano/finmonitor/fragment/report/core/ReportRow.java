/*
 * Represents one node of a report tree, holding amounts, text, a colour, a share fraction with its
 * formatted percent text, and child rows. The summary is rebuilt from amount and scheduled amount
 * both on construction and on unparcelling. Parcelling writes the children recursively through the
 * same CREATOR and writes the fraction last. Three comparators order rows by amount, by label in
 * reverse, or by code.
 */
package com.brarano.finmonitor.fragment.report.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import unnamed.EntityUtils;

public class ReportRow implements Parcelable {

	   /**
	    * This is a shared percent format in the default locale, limited to one fraction digit by
	    * the static block; for example, 0.1234 formats as 12.3% in an English locale.
	    */
	   private static final NumberFormat percentFormat =  DecimalFormat.getPercentInstance(Locale.getDefault());
	   static {
	       percentFormat.setMaximumFractionDigits(1);
	   }

	public static final Comparator<ReportRow> byAmount = new Comparator<ReportRow>() {
		@Override
		public int compare(ReportRow lhs, ReportRow rhs) {
			// When either amount is positive the larger comes first; when both are zero or
			// negative the smaller comes first, so -50 sorts before -10, and a mixed pair such as
			// 20 and -40 puts 20 first.
			return (lhs.amount > 0 || rhs.amount > 0) ? Double.compare(rhs.amount, lhs.amount) : Double.compare(lhs.amount, rhs.amount);
		};
	};
	
	public static final Comparator<ReportRow> byLabelDesc = new Comparator<ReportRow>() {
		@Override
		public int compare(ReportRow lhs, ReportRow rhs) {
			// This orders labels in reverse String.compareTo order, which is case-sensitive.
			return rhs.label.compareTo(lhs.label);
		};
	};
	
	public static final Comparator<ReportRow> byCode = new Comparator<ReportRow>() {
		@Override
		public int compare(ReportRow lhs, ReportRow rhs) {
			return lhs.code.compareTo(rhs.code);
		}

		;
	};

	public final double amount;
	public final double scheduledAmount;
	public final double average;
	public final double total;

	public final String label;
	public final String subtitle;
	public final String currency;
	public final String caption;
	public final String code;
	public final int color;
	/**
	 * The fraction defaults to 1, but percentText stays null until setFraction is called, and the
	 * constructor never calls it.
	 */
	public float fraction = 1;
	public final Spanned summary;
    public final String detail;
    public String percentText;

	public final ArrayList<ReportRow> children = new ArrayList<>();
	public final int level;

	public ReportRow(String label, String subtitle, String detail, String currency, String caption, String code, int level, double amount,
					 double scheduledAmount, double average, double total, int color) {
		this.label = label;
		this.subtitle = subtitle;
		this.detail = detail;
		this.currency = currency;
		this.caption = caption;
		this.code = code;

		this.level = level;

		this.amount = amount;
		this.scheduledAmount = scheduledAmount;
		this.average = average;
		this.total = total;

		this.color = color;

		this.summary = buildSummary();
	}

	private Spanned buildSummary() {
		// There are three cases, each using exact zero tests: with no scheduled amount the summary
		// is the bold amount alone; with zero amount it is only the scheduled amount after the
		// HTML entity; otherwise it is the bold amount, a line break, then the scheduled amount.
		if (scheduledAmount == 0) {
			return Html.fromHtml("<b>" + EntityUtils.formatAmountWithUnit(amount, this.currency) + "</b>");
		} else if (amount == 0) {
			return Html.fromHtml("&#128197; " + EntityUtils.formatAmountWithUnit(scheduledAmount, currency));
		}
		return Html.fromHtml("<b>" + EntityUtils.formatAmountWithUnit(amount, this.currency) + "</b><br/>&#128197; " + EntityUtils.formatAmountWithUnit(scheduledAmount, currency));
	}

	/**
	 * The read order must mirror writeToParcel, because the summary is not parcelled but rebuilt
	 * here.
	 */
	protected ReportRow(Parcel in) {
		label = in.readString();
		subtitle = in.readString();
		detail = in.readString();
		currency = in.readString();
		caption = in.readString();
		code = in.readString();
		level = in.readInt();

		amount = in.readDouble();
		scheduledAmount = in.readDouble();
		average = in.readDouble();
		total = in.readDouble();
		color = in.readInt();
		// createTypedArrayList uses CREATOR for each child, so the whole subtree is restored
		// recursively.
		children.addAll(in.createTypedArrayList(CREATOR));

		summary = buildSummary();
		// The fraction is read last to match writeToParcel, and setFraction also rebuilds
		// percentText in the current locale.
		setFraction(in.readFloat());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(subtitle);
		dest.writeString(detail);
		dest.writeString(currency);
		dest.writeString(caption);
		dest.writeString(code);
		dest.writeInt(level);

		dest.writeDouble(amount);
		dest.writeDouble(scheduledAmount);
		dest.writeDouble(average);
		dest.writeDouble(total);
		dest.writeInt(color);
		dest.writeTypedList(children);
		dest.writeFloat(fraction);
	}

	public static final Creator<ReportRow> CREATOR = new Creator<ReportRow>() {
		@Override
		public ReportRow createFromParcel(Parcel in) {
			return new ReportRow(in);
		}

		@Override
		public ReportRow[] newArray(int size) {
			return new ReportRow[size];
		}
	};

	/**
	 * This keeps percentText in step with fraction; for example, 0.25 gives 25%. Assigning the
	 * public field directly would leave the text stale.
	 */
	public void setFraction(float fraction) {
		this.fraction = fraction;
		this.percentText = percentFormat.format(fraction);
	}
}
