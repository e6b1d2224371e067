/*
 * Builds a hidden emoji grid in the constructor, then in onFinishInflate places it below the first
 * inflated child and makes the btn_face child toggle it. Picking a cell inserts that face code at
 * the cursor of the et_sendmessage field, drawn as its image through FaceConversionUtil. The extra
 * last cell deletes back by one whole face or one character. The cells and the insert and delete
 * logic all index into FaceConversionUtil.FACE_CODES and FACE_IMAGES, so the two arrays must stay
 * the same length. Listeners are told about each pick or delete after the text has changed.
 */
package com.landavia.westerndoctorservice.serviceonline;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.ChatEmoji;
import com.landavia.westerndoctorservice.util.FaceConversionUtil;

/**
 * 表情面板：自己建一个表情格子（最后一格是"删除"），开始时隐藏。
 * 选中的表情以代码加图片插入输入框 R.id.et_sendmessage（先在本布局里找，再在整个界面里找），
 * "删除"删掉光标前的一个表情或一个字。
 * 布局里有子控件时，表情格子排在第一个子控件下面；子控件 R.id.btn_face 点一下打开、再点关闭表情格子。
 */
public class FaceRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final int COLUMNS = 7;
	/**
	 * Converted to pixels for each cell in getView, and icons get a sixth of it as padding; at
	 * density 2 that is 88px tall with 14px of padding.
	 */
	private static final int CELL_HEIGHT_DP = 44;
	/** Given to the first child when it has no id, so the grid can sit below it. */
	private static final int FIRST_CHILD_ID = 0x00face01;

	private OnCorpusSelectedListener listener;
	private GridView faceView;

	public interface OnCorpusSelectedListener {
		/** 选中表情后（已插入输入框） */
		public void onCorpusSelected(ChatEmoji emoji);

		/** 点了"删除"后（已删除） */
		public void onCorpusDeleted();

		/** 打开表情格子前，v 为表情按钮 */
		public void hiddenKeyboard1(View v);
	}

	public FaceRelativeLayout(Context context) {
		this(context, null);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The grid is added before the XML children are inflated, so it is child 0 and the
		// inflated children come after it, which is why onFinishInflate looks at index 1.
		faceView = new GridView(context);
		faceView.setNumColumns(COLUMNS);
		faceView.setGravity(Gravity.CENTER);
		faceView.setAdapter(new FaceAdapter());
		faceView.setOnItemClickListener(this);
		// Starts GONE; only btn_face clicks or showFaceView make it visible.
		faceView.setVisibility(View.GONE);
		addView(faceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// More than one child means there is an inflated child besides the grid, and index 1 is
		// the first of them.
		if (getChildCount() > 1) {
			View first = getChildAt(1);
			if (first.getId() == View.NO_ID) {
				first.setId(FIRST_CHILD_ID);
			}
			((LayoutParams) faceView.getLayoutParams()).addRule(RelativeLayout.BELOW, first.getId());
		}
		// findViewById searches the whole subtree, so btn_face can sit deeper than a direct child;
		// without it the grid opens only through showFaceView.
		View button = findViewById(R.id.btn_face);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		this.listener = listener;
	}

	public void showFaceView() {
		faceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the grid; true when it was open and on screen.
	 */
	public boolean hideFaceView() {
		// isShown is also false when an ancestor is hidden, so this can return false even when the
		// grid's own flag was VISIBLE.
		boolean open = faceView.isShown();
		faceView.setVisibility(View.GONE);
		return open;
	}

	public void hiddenFace() {
		hideFaceView();
	}

	@Override
	public void onClick(View v) {
		// Toggles on the grid's own visibility flag, and the listener gets its chance to hide the
		// keyboard only before opening.
		if (faceView.getVisibility() == View.VISIBLE) {
			hideFaceView();
		} else {
			if (listener != null) {
				listener.hiddenKeyboard1(v);
			}
			showFaceView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView input = findInput();
		// getCount adds one cell after the codes, so with 8 codes positions 0 to 7 are faces and
		// position 8 is delete.
		if (position < FaceConversionUtil.FACE_CODES.length) {
			if (input != null) {
				CharSequence face = FaceConversionUtil.getInstace().getExpressionString(getContext(),
						FaceConversionUtil.FACE_CODES[position]);
				Editable text = input.getEditableText();
				if (text != null) {
					// getSelectionStart is -1 when the field has no cursor, so max puts the face
					// at the start of the text.
					text.insert(Math.max(input.getSelectionStart(), 0), face);
				} else {
					// Falls back to append when the TextView has no editable text.
					input.append(face);
				}
			}
			if (listener != null) {
				listener.onCorpusSelected(new ChatEmoji());
			}
		} else {
			if (input != null && input.getEditableText() != null) {
				deleteBeforeCursor(input.getEditableText(), input.getSelectionStart());
			}
			if (listener != null) {
				listener.onCorpusDeleted();
			}
		}
	}

	/** A face code just before the cursor goes whole; otherwise one character. */
	private void deleteBeforeCursor(Editable text, int end) {
		// A cursor at 0 (or -1) leaves nothing before it to delete.
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		String before = text.subSequence(0, end).toString();
		// With "hi[微笑]" and the cursor at the end, the last '[' is at 2 and "[微笑]" is a known
		// code, so all four characters go; for "hi[x]" only "]" goes.
		if (before.endsWith("]")) {
			int open = before.lastIndexOf('[');
			if (open >= 0 && FaceConversionUtil.indexOf(before.substring(open)) >= 0) {
				start = open;
			}
		}
		text.delete(start, end);
	}

	private TextView findInput() {
		View v = findViewById(R.id.et_sendmessage);
		if (v == null) {
			// Falls back to the whole window so the input field can live outside this layout.
			v = getRootView().findViewById(R.id.et_sendmessage);
		}
		return v instanceof TextView ? (TextView) v : null;
	}

	private class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One cell more than the codes, for delete.
			return FaceConversionUtil.FACE_CODES.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < FaceConversionUtil.FACE_CODES.length ? FaceConversionUtil.FACE_CODES[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The height is recomputed and a new view built for every cell.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_HEIGHT_DP,
					getResources().getDisplayMetrics());
			View cell;
			if (position < FaceConversionUtil.FACE_CODES.length) {
				ImageView image = new ImageView(getContext());
				image.setImageResource(FaceConversionUtil.FACE_IMAGES[position]);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				image.setPadding(height / 6, height / 6, height / 6, height / 6);
				cell = image;
			} else {
				TextView delete = new TextView(getContext());
				delete.setText("删除");
				delete.setGravity(Gravity.CENTER);
				cell = delete;
			}
			// AbsListView.LayoutParams is needed because GridView requires its children to carry
			// that type.
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			return cell;
		}
	}
}
