/*
 * Lists fuel categories when location permission is granted; otherwise it hides the main content
 * and shows a no-GPS prompt after a short delay. Tapping a category passes that category's
 * fuelCode to openCheapestStations, which comes from the MainActivity base class.
 */
package carburant;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import java.util.List;

import adapter.ShopCategoryAdapter;
import model.ShopCategory;
import utils.StationDatabase;
import utils.ViewUtils;

public class MoinsCherActivity extends MainActivity {

    private RecyclerView recyclerView;
    private ShopCategoryAdapter adapter;

    private View parentView;

    /**
     * Builds the category list from StationDatabase.getCategories. Only onCreate calls it, and
     * only when location permission is held, so without permission the list is never filled.
     */
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // fixed size
        recyclerView.setHasFixedSize(true);

        //disabled recyclerview scroll and render all list
        recyclerView.setNestedScrollingEnabled(false);

        // load category data
        List<ShopCategory> categoryList = StationDatabase.getCategories(this);
        adapter = new ShopCategoryAdapter(this, categoryList);
        recyclerView.setAdapter(adapter);

        // on item list clicked
        adapter.setOnItemClickListener(new ShopCategoryAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, ShopCategory obj, int position) {
                // Only the clicked category's fuelCode is passed on. The view and position
                // arguments are ignored.
                openCheapestStations(obj.fuelCode);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moins_cher_category_list);

        parentView = findViewById(R.id.parent_view);
        setupToolbar("Le Moins Cher");

        // The else-if tests the opposite of this condition, so exactly one of the two branches
        // runs for a given permission answer.
        if( ! hasLocationPermission()){
            final LinearLayout linearContent = (LinearLayout) findViewById(R.id.content_ecran);
            linearContent.setVisibility(View.GONE);

            final LinearLayout noGpsRequest = (LinearLayout) findViewById(R.id.nogpsrequest);
            // The 400 ms delay lets the layout settle before ViewUtils.show reveals the prompt.
            // The content block is already GONE by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.show(noGpsRequest);
                }
            }, 400);
        }else if (hasLocationPermission()) {
            setupRecyclerView();
        }
    }

}
