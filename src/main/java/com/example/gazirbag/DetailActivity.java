/*
 * Shows one product from intent extras: its text fields and a ViewPager of image URLs loaded with
 * Picasso. The buy button opens a dialog where the quantity starts at 1, changes with the two
 * buttons, and the total is price times quantity. Saving writes the picture on the current page,
 * or the placeholder drawable, as a PNG in the cache directory. It then starts SavedList_Activity
 * with the title, quantity, rate, total, code and that file's path. The pager tags each image view
 * with its position, which is how the save step finds the page on screen.
 */
package com.example.gazirbag;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one product from the extras Product_Activity passes, its images in a pager, and an
 * add-to-cart dialog that sends the chosen quantity to SavedList_Activity.
 */
public class DetailActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private String title, price, code;
    /**
     * A field, not a local, because the dialog's click lambdas change it; it is reset to 1 each
     * time the dialog opens.
     */
    private int quantity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));

        Intent intent = getIntent();
        title = intent.getStringExtra("ptitle");
        price = intent.getStringExtra("price");
        code = intent.getStringExtra("code");
        ArrayList<String> images = intent.getStringArrayListExtra("images");
        // A missing "images" extra gives an empty pager instead of a null list in the adapter.
        if (images == null) images = new ArrayList<>();

        ((TextView) findViewById(R.id.dtitle)).setText(title);
        ((TextView) findViewById(R.id.priceTv)).setText("Tk." + price);
        ((TextView) findViewById(R.id.discntview)).setText(intent.getStringExtra("discount") + "%");
        ((TextView) findViewById(R.id.dDescription)).setText(intent.getStringExtra("description"));
        ((TextView) findViewById(R.id.brandtv)).setText(intent.getStringExtra("brand"));
        ((TextView) findViewById(R.id.dstock)).setText(intent.getStringExtra("stock"));
        ((TextView) findViewById(R.id.pcodenumber)).setText(code);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImageAdapter(images));

        Button buynow = findViewById(R.id.buynow);
        buynow.setOnClickListener(v -> showAddToCartDialog());
    }

    private void showAddToCartDialog() {
        View view = getLayoutInflater().inflate(R.layout.addto_card_dialog, null);
        TextView quantityText = view.findViewById(R.id.quantity_text);
        TextView totalText = view.findViewById(R.id.total_text);
        Button decrease = view.findViewById(R.id.decrease_button);
        Button increase = view.findViewById(R.id.increase_button);
        Button save = view.findViewById(R.id.save_to_order_button);
        // The price must be a whole number: "250" works, but "250.50" or a missing extra throws
        // NumberFormatException before the dialog is built.
        int rate = Integer.parseInt(price);
        quantity = 1;
        quantityText.setText(String.valueOf(quantity));
        // Example: price "250" with quantity 1 shows a total of 250.
        totalText.setText(String.valueOf(rate * quantity));

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        decrease.setOnClickListener(v -> {
            // Quantity never goes below 1. With rate 250, going from 3 to 2 shows 500; at 1 the
            // tap changes nothing.
            if (quantity > 1) quantity--;
            quantityText.setText(String.valueOf(quantity));
            totalText.setText(String.valueOf(rate * quantity));
        });
        increase.setOnClickListener(v -> {
            // No upper bound is applied here.
            quantity++;
            quantityText.setText(String.valueOf(quantity));
            totalText.setText(String.valueOf(rate * quantity));
        });
        save.setOnClickListener(v -> {
            // The image of the page on screen, or the placeholder product picture.
            Bitmap bitmap = null;
            // findViewWithTag compares tags with equals, so the boxed current position matches the
            // Integer set in instantiateItem. The pager keeps neighbouring pages too, and the tag
            // picks the one shown.
            ImageView current = viewPager.findViewWithTag(viewPager.getCurrentItem());
            if (current != null) {
                Drawable drawable = current.getDrawable();
                // Any other drawable type, or a page that is not found, leaves bitmap null and
                // falls back to the product resource.
                if (drawable instanceof BitmapDrawable) bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            if (bitmap == null) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.product);
            // The same file name is used each time, so each save overwrites the last one.
            // SavedList_Activity receives only the path.
            File file = new File(getCacheDir(), "order_image.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Toast.makeText(DetailActivity.this, "Failed to save image", Toast.LENGTH_SHORT).show();
                // On a write failure the dialog stays open and no activity starts.
                return;
            }
            Intent intent = new Intent(DetailActivity.this, SavedList_Activity.class);
            intent.putExtra("title", title);
            intent.putExtra("picenumber", String.valueOf(quantity));
            intent.putExtra("rate", price);
            // Values travel as strings. The total is recomputed from the rate and the final
            // quantity, e.g. 250 × 3 gives "750".
            intent.putExtra("totalsingle", String.valueOf(rate * quantity));
            intent.putExtra("codeid", code);
            intent.putExtra("orderImagePath", file.getAbsolutePath());
            startActivity(intent);
            dialog.dismiss();
        });
        dialog.show();
    }

    private class ImageAdapter extends PagerAdapter {
        private ArrayList<String> images;

        ImageAdapter(ArrayList<String> images) { this.images = images; }
        @Override public int getCount() { return images.size(); }
        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.fullscreen_image_item, container, false);
            ImageView imageView = view.findViewById(R.id.fullscreenImage);
            imageView.setTag(position);  // lets the save button find the page on screen
            Picasso.get().load(images.get(position)).placeholder(R.drawable.product).into(imageView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }
    }
}
