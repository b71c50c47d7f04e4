/*
 * Stand-in for the support library's AlertDialog: a platform AlertDialog whose Builder sets the
 * title, message, custom view and buttons on it, and shows item lists (plain, single-choice,
 * multi-choice or from an adapter) in a ListView of its own that getListView() returns.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    private ListView listView;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public ListView getListView() {
        return listView != null ? listView : super.getListView();
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private boolean cancelable = true;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners =
                new DialogInterface.OnClickListener[3];
        private CharSequence[] items;
        private ListAdapter adapter;
        private int choiceMode = ListView.CHOICE_MODE_NONE;
        private int checkedItem = -1;
        private boolean[] checkedItems;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(0, textId, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(1, textId, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(2, textId, listener);
        }

        private Builder setButton(int index, int textId, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = context.getText(textId);
            buttonListeners[index] = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            choiceMode = ListView.CHOICE_MODE_NONE;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            this.itemListener = listener;
            choiceMode = ListView.CHOICE_MODE_NONE;
            return this;
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem,
                                            DialogInterface.OnClickListener listener) {
            this.items = context.getResources().getTextArray(itemsId);
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            choiceMode = ListView.CHOICE_MODE_SINGLE;
            return this;
        }

        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
                                           DialogInterface.OnMultiChoiceClickListener listener) {
            return setMultiChoiceItems(context.getResources().getTextArray(itemsId), checkedItems,
                    listener);
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                           DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.checkedItems = checkedItems;
            this.multiChoiceListener = listener;
            choiceMode = ListView.CHOICE_MODE_MULTIPLE;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.setCancelable(cancelable);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            int[] whichButtons = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < whichButtons.length; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(whichButtons[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            // Here the list still shows under a message but is hidden by a custom view; the
            // library drops the list when there is a message and shows it alongside a custom view.
            if (items != null || adapter != null) {
                dialog.listView = createListView(dialog);
                if (view == null) {
                    dialog.setView(dialog.listView);
                }
            }
            if (view != null) {
                dialog.setView(view);
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private ListView createListView(final AlertDialog dialog) {
            Context themed = dialog.getContext();
            final ListView list = new ListView(themed);
            ListAdapter listAdapter = adapter;
            if (listAdapter == null) {
                int layout = choiceMode == ListView.CHOICE_MODE_SINGLE
                        ? android.R.layout.select_dialog_singlechoice
                        : choiceMode == ListView.CHOICE_MODE_MULTIPLE
                        ? android.R.layout.select_dialog_multichoice
                        : android.R.layout.select_dialog_item;
                listAdapter = new ArrayAdapter<>(themed, layout, android.R.id.text1, items);
            }
            list.setAdapter(listAdapter);
            list.setChoiceMode(choiceMode);
            if (choiceMode == ListView.CHOICE_MODE_SINGLE && checkedItem >= 0) {
                list.setItemChecked(checkedItem, true);
                list.setSelection(checkedItem);
            } else if (choiceMode == ListView.CHOICE_MODE_MULTIPLE && checkedItems != null) {
                for (int i = 0; i < checkedItems.length; i++) {
                    list.setItemChecked(i, checkedItems[i]);
                }
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                        boolean checked = list.isItemChecked(position);
                        if (checkedItems != null && position < checkedItems.length) {
                            checkedItems[position] = checked;
                        }
                        if (multiChoiceListener != null) {
                            multiChoiceListener.onClick(dialog, position, checked);
                        }
                        return;
                    }
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                    if (choiceMode == ListView.CHOICE_MODE_NONE) {
                        dialog.dismiss();
                    }
                }
            });
            return list;
        }
    }
}
