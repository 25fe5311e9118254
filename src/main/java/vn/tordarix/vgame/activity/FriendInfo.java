/*
 * Shows a friend screen titled with the name passed in the launching Intent. onCreate enables the
 * up arrow, then reads the FRIEND_NAME and FRIEND_ID extras, and up simply acts as Back.
 */
package vn.tordarix.vgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import vn.tordarix.vgame.R;

public class FriendInfo extends BaseActivity {

    private String friend_name;
    private int friend_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        if(intent!=null) {
            friend_name = intent.getStringExtra("FRIEND_NAME");
            // When the FRIEND_ID extra is absent, the id falls back to 0.
            friend_id = intent.getIntExtra("FRIEND_ID", 0);
            setTitle(friend_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
