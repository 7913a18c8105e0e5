/*
 * Lists shop categories as rows. Each row shows a title and brief, plus an icon tinted with the
 * category colour. onCreateViewHolder inflates item_shop_category, and the holder caches the views
 * so each bind only sets values and the click handler. Taps on the row's lyt_parent view reach the
 * listener with the category and its position.
 */
package adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.List;

import model.ShopCategory;

public class ShopCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {                  ///   CARD CATEGORY ADAPTER

    /**
     * Overwritten by the constructor with the caller's list, which is kept by reference.
     */
    private List<ShopCategory> items = new ArrayList<>();

    private Context context;
    /**
     * Null until setOnItemClickListener; while it is null, clicks are dropped.
     */
    private OnItemClickListener listener;


    public class ShopCategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView title, brief;
        public ImageView image;
        public View parentLayout;


        public ShopCategoryViewHolder (View v) {
            super(v);

            image = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            brief = (TextView) v.findViewById(R.id.brief);

            parentLayout = v.findViewById(R.id.lyt_parent);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ShopCategory obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    // Provide a suitable constructor
    public ShopCategoryAdapter(Context context, List<ShopCategory> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The adapter only creates ShopCategoryViewHolder, so this branch always runs for its own
        // holders.
        if (holder instanceof ShopCategoryViewHolder) {
            final ShopCategoryViewHolder vItem = (ShopCategoryViewHolder) holder;
            final ShopCategory category = items.get(position);

            vItem.title.setText(category.title);
            vItem.brief.setText(category.brief);
            // category.icon is a drawable resource id.
            vItem.image.setImageResource(category.icon);
            // SRC_IN keeps the icon's shape and replaces its colour with the category colour, so
            // the category's icon and the title background on fuel cards share the same colour
            // resource.
            vItem.image.setColorFilter(ContextCompat.getColor(context, category.color), PorterDuff.Mode.SRC_IN);



            // card view category
            vItem.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time and reads the item from the list at
                    // click time.
                    if (listener != null)
                        listener.onItemClick(v, items.get(position), position);
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached on inflation; RecyclerView handles attaching the row.
        View root_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_category, parent, false);
        return new ShopCategoryViewHolder(root_view);
    }
}
