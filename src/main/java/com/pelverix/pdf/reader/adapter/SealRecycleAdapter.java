/*
 * Feeds a RecyclerView of seals, one cell per IPDFSeal showing its name and decoded picture. When
 * isadd is true, an extra last cell offers creating a new seal. Clicks report the adapter position
 * to the OnItemClickListener, and the extra cell reports mSealList.size(), so no real seal shares
 * its index.
 */
package com.pelverix.pdf.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasadex.pdf.seal.IPDFSeal;
import com.pelverix.pdf.reader.R;

import java.util.List;

public class SealRecycleAdapter extends RecyclerView.Adapter<SealRecycleAdapter.MyViewHolder> {
    OnItemClickListener itemClickListener;
    private Context mContext;
    private List<IPDFSeal> mSealList;
    private boolean isadd;

    /**
     * The list is kept by reference and must be non-null, because getItemCount reads it without a
     * check.
     */
    public SealRecycleAdapter(Context context, List<IPDFSeal> list, boolean isadd) {
        this.mSealList = list;
        this.mContext = context;
        this.isadd = isadd;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflated with no parent, so the layout_ attributes on the cell's root view are not
        // applied.
        MyViewHolder myViewHolder = new MyViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.list_cell_quick_option, null, false));
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, final int i) {
        //给recyclerViewHolder中的控件赋值
        if (mSealList != null) {
            // Positions below the list size are seals. With isadd, position size is the add cell:
            // 3 seals give 4 items, and position 3 is the add cell.
            if (i < mSealList.size()) {
                IPDFSeal item = mSealList.get(i);
                String title = item.getName();

                // set image
                byte[] data = item.getPictureData();

                myViewHolder.textView.setText(title);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                myViewHolder.imageView.setImageBitmap(bitmap);
            }
            // 列表末尾的新办签章项
            if (isadd) {
                if (i == mSealList.size()) {
                    myViewHolder.imageView.setImageResource(R.drawable.btn_quickoption_pressed);
                    myViewHolder.textView.setText("新办签章");
                }
            }

            // The listener is read at bind time, so setting it later affects only cells bound
            // afterwards. The click reports i as it was at bind time.
            if (itemClickListener != null) {
                //这里只示范了点击事件, 长按事件同理
                myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(i);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // With isadd the count is one more than the number of seals.
        return isadd ? mSealList.size() + 1 : mSealList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        View layout;
        ImageView imageView;

        public MyViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.tv_quick_option_text);
            layout = view.findViewById(R.id.ly_quick_option_text);
            imageView = view.findViewById(R.id.iv_quick_option_image);
        }
    }

}
