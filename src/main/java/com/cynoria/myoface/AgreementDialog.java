package com.cynoria.myoface;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The first-run agreement: its text and an agree and a disagree button. It can't be cancelled, so
 * one of the two answers is given.
 */
public class AgreementDialog extends Dialog {

	public interface AgreementListener {
		void onAgree();

		void onDisagree();
	}

	private AgreementDialog(Context context) {
		super(context);
	}

	public static class AgreementDialogBuilder {
		private final Context context;
		private final Display display;
		private AgreementListener listener;

		public AgreementDialogBuilder(Context context, Display display) {
			this.context = context;
			this.display = display;
		}

		public AgreementDialogBuilder setListener(AgreementListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Each button closes the dialog, then tells the listener.
		 */
		public AgreementDialog create() {
			final AgreementDialog dialog = new AgreementDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_agreement);
			dialog.setCancelable(false);
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// 85% of the screen width.
			dialog.getWindow().setLayout(metrics.widthPixels * 85 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					listener.onAgree();
				}
			});
			dialog.findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					listener.onDisagree();
				}
			});
			return dialog;
		}
	}
}
