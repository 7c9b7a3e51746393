/*
 * Single-choice bottom sheet that lists datas in a RecyclerView, each row showing its item's
 * toString. The constructors copy the items and the preset position. initView wires the cancel and
 * OK buttons, and initData attaches the adapter. Every holder created is kept in holderList so
 * that a tap can restyle all rows: the tapped row gets the highlight background and becomes both
 * curSelectPos and index, and the others are cleared. OK passes the dialog, the list and
 * curSelectPos to OnSelectedListener without dismissing, so the listener decides whether to close
 * it.
 */
package com.fenterix.beauty.ui.widget.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 底部选择栏（单选）
 */
public class BottomSelectDialog extends BottomFragmentDialog{

    //  RecyclerView控件
    private RecyclerView recyclerView;
    //  数据源
    private List datas = new ArrayList();
    //  适配器
    private RecyclerView.Adapter adapter;
    /**
     * Holders are only added, never removed, and reused holders stay in the list; each tap walks
     * all of them.
     */
    private List<MyHolder> holderList = new ArrayList<>();
    private OnSelectedListener selectedlistener;
    private OnDismissListener dismissListener;
    /**
     * index is the position highlighted on bind; a tap moves it to the tapped row. curSelectPos
     * starts at 0 and stays 0 if index matches no row and nothing is tapped.
     */
    private int index;
    private int curSelectPos = 0;

    public BottomSelectDialog(){}

    public BottomSelectDialog(BaseActivity activity, OnSelectedListener listener, int index, List ds){
        super(activity, R.layout.dialog_bottom_select_layout);
        this.selectedlistener = listener;
        this.index = index;
        // The items are copied into datas, so later changes to the caller's list don't appear; a
        // null ds throws here.
        datas.addAll(ds);
    }
    public BottomSelectDialog(BaseActivity activity, OnSelectedListener listener, int index, Object[] ds){
        // Arrays.asList wraps the array, and the delegated constructor then copies it.
        this(activity, listener, index, Arrays.asList(ds));
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recycler_view);
        // Cancel dismisses first and then notifies dismissListener; closing by the back key or an
        // outside tap does not call it.
        findViewById(R.id.tv_btn_cancel).setOnClickListener((view)->{
            dismiss();
            if(dismissListener != null){
                dismissListener.onDismiss();
            }
        });
        findViewById(R.id.tv_btn_ok).setOnClickListener((view)->{
            if(selectedlistener != null){
                // datas is passed as is, not copied, so changes the listener makes reach the
                // dialog's own list.
                selectedlistener.onSelected(this, this.datas, this.curSelectPos);
            }
        });
    }

    @Override
    protected void initData() {
        // A LinearLayoutManager built this way lays the rows out vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setOnDismissListenner(OnDismissListener dismissListener){
        this.dismissListener = dismissListener;
    }


    class MyAdapter extends RecyclerView.Adapter<MyHolder> {

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_bottom_select_item, parent, false);
            MyHolder holder = new MyHolder(view);
            // Recorded for onClick's sweep over all rows. The RecyclerView creates holders only
            // for the rows it needs on screen and reuses them, so the list stays short.
            holderList.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // Binding applies the highlight again from index, so a row scrolled back into view
            // shows the current selection.
            holder.refresh(datas.get(position), position);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }


    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private Object data;
        private int position;

        public MyHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            ((View) view.findViewById(R.id.tv_name)).setBackground(activity.getResources().getDrawable(R.drawable.btn_line_selector_blue_radius));
            for(MyHolder holder : holderList) {
                // Rows are matched by view identity. The tapped holder writes its bound position
                // into both curSelectPos and index, so a later rebind keeps the highlight on it.
                if (holder.itemView != view){
                    holder.itemView.findViewById(R.id.tv_name).setBackground(null);
                    ((TextView)holder.itemView.findViewById(R.id.tv_name)).setTextColor(activity.getResources().getColor(R.color.comm_btn_color));
                } else {
                    curSelectPos = holder.position;
                    index = holder.position;
                    ((TextView) holder.itemView.findViewById(R.id.tv_name)).setTextColor(activity.getResources().getColor(R.color.comm_btn_color));
                }
            }
        }

        public void refresh(Object data, int position) {
            this.data = data;
            this.position = position;
            TextView textView = itemView.findViewById(R.id.tv_name);
            textView.setText(this.data.toString());
            // Each time the row at index (the preset row, else the last tapped one) binds,
            // curSelectPos is set to index and that row is highlighted. Any other row that binds is
            // cleared.
            if(this.position == index){
                curSelectPos = this.position;
                textView.setBackground(activity.getResources().getDrawable(R.drawable.btn_line_selector_blue_radius));
                textView.setTextColor(activity.getResources().getColor(R.color.comm_btn_color));
            }else{
                textView.setBackground(null);
                textView.setTextColor(activity.getResources().getColor(R.color.comm_btn_color));
            }
        }
    }


    public interface OnSelectedListener{
       /**
        * currentPos is an index into datas: the tapped row, or the preset index once that row has
        * been bound.
        */
       void onSelected(BottomSelectDialog dialog, List datas, int currentPos);
    }

    public interface OnDismissListener{
        void onDismiss();
    }
}
