/*
 * Previews the photos picked for a multi-photo edit as a grid. The user can inspect, replace or
 * remove single photos, add more up to six, then continue or abandon the edit. The list arrives in
 * the select_list extra and is kept in pic_list, whose entries are string maps; select_num mirrors
 * its size and controls the add button. Tapping a cell opens PreviewSingleOfMultiDialog, whose
 * callback edits pic_list. Confirm forwards the list to ListActivity, and add sends it to
 * MultiSelectPhotoActivity and reads the returned list in onActivityResult.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.MultiPreviewAdapter;
import com.example.MobilePhotokx.contants.UIToast;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayMultiPhotoActivity extends Activity implements View.OnClickListener {
    private Button btn_confirm;
    private Button btn_add;
    private Button btn_cancel;
    private GridView gridView;
    private MultiPreviewAdapter multiPreviewAdapter;

    private int PIC_REQUEST = 1;
    private ArrayList<Object> pic_list = new ArrayList<Object>();

    private int select_num = 0;
    /**
     * Upper limit on photos; the add button is disabled once select_num reaches exactly this
     * value.
     */
    private int select_max = 6;

    private PreviewSingleOfMultiDialog previewSingleOfMultiDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_multi_layout);

        Bundle extraBundle = getIntent().getExtras();
        // If the extras bundle is empty, the list stays empty and the grid starts blank.
        if (!extraBundle.isEmpty()) {
            pic_list = (ArrayList<Object>) extraBundle.get("select_list");
        }

        select_num = pic_list.size();

        btn_confirm = (Button) findViewById(R.id.button_confirm);
        btn_add = (Button) findViewById(R.id.btn_add);
        btn_cancel = (Button)findViewById(R.id.button_cancel);

        btn_confirm.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        gridView = (GridView)findViewById(R.id.gridImageView);
        multiPreviewAdapter = new MultiPreviewAdapter(DisplayMultiPhotoActivity.this,pic_list);
        gridView.setAdapter(multiPreviewAdapter);

        SetButtonStyle();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Grid items are HashMap<String,String> entries; the position i is passed along so
                // the dialog can report which entry changed.
                HashMap<String,String> item = (HashMap<String, String>) multiPreviewAdapter.getItem(i);
                previewSingleOfMultiDialog = new PreviewSingleOfMultiDialog(DisplayMultiPhotoActivity.this,item,i);

                PreviewSingleListener listener = new PreviewSingleListener(){
                    @Override
                    public void updateItem(HashMap<String,String> item, int position,int operation){
                        // Operation 0 replaces the entry in place and rebuilds the adapter. Any
                        // other value removes the entry; removing one of six photos, for example,
                        // drops select_num to 5, so SetButtonStyle turns the add button back on.
                        if(operation==0){
                            pic_list.set(position,item);
                            multiPreviewAdapter = new MultiPreviewAdapter(DisplayMultiPhotoActivity.this,pic_list);
                            gridView.setAdapter(multiPreviewAdapter);
                        }
                        else{
                            pic_list.remove(position);
                            select_num = pic_list.size();
                            multiPreviewAdapter.setData(pic_list);
                            multiPreviewAdapter.notifyDataSetChanged();

                            SetButtonStyle();
                        }
                    }
                };
                previewSingleOfMultiDialog.setListener(listener);
                previewSingleOfMultiDialog.OpenDialog();
            }
        });
    }

    /**
     * Greys out and disables the add button when select_num equals select_max; otherwise the
     * button is orange and enabled.
     */
    private void SetButtonStyle() {
        if(select_num==select_max){
            btn_add.setTextColor(getResources().getColor(android.R.color.darker_gray));
            btn_add.setEnabled(false);
        }
        else{
            btn_add.setTextColor(getResources().getColor(R.color.orange));
            btn_add.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.button_confirm: //确定编辑
                // An empty selection is refused with a toast. Otherwise the list goes to
                // ListActivity, flagged as a multi-select, and this screen finishes.
                if (pic_list.size() > 0) {
                    Intent intent = new Intent(DisplayMultiPhotoActivity.this, ListActivity.class);
                    intent.putExtra("select_list", pic_list);
                    intent.putExtra("multi_select",true);
                    startActivityForResult(intent, 0);
                    finish();
                } else {
                    UIToast.showToast(DisplayMultiPhotoActivity.this, "请选择图片", Gravity.CENTER, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.button_cancel: //放弃本次编辑
                AbandonEditing();
                break;
            case R.id.btn_add: //增加照片
                // Sends the current list with reselect set to true; the picker's list is read back
                // in onActivityResult under request code 0.
                Intent intent_multi = new Intent(DisplayMultiPhotoActivity.this, MultiSelectPhotoActivity.class);
                intent_multi.putExtra("select_list",pic_list);
                intent_multi.putExtra("reselect",true);
                startActivityForResult(intent_multi, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation first; only the dialog's finishEditing callback closes the activity.
     */
    private void AbandonEditing() {
        ExitConfirmDialog exitConfirmDialog = new ExitConfirmDialog(DisplayMultiPhotoActivity.this, "是否放弃本次编辑？");

        ExitListener exitListener = new ExitListener() {
            @Override
            public void finishEditing() {
                finish();
            }
        };
        exitConfirmDialog.setDialogListener(exitListener);
        exitConfirmDialog.showDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts only request 0 with result code 0, which equals Activity.RESULT_CANCELED, so the
        // picker must finish with that code for its list to be taken. The returned list then
        // replaces pic_list and a fresh adapter is set.
        if (requestCode == 0 && resultCode == 0) {
            if (data != null) {
                pic_list = (ArrayList<Object>) data.getExtras().get("select_list");

                multiPreviewAdapter = new MultiPreviewAdapter(DisplayMultiPhotoActivity.this,pic_list);
                gridView.setAdapter(multiPreviewAdapter);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        int repeatCount = event.getRepeatCount();

        // Only the first Back event opens the confirmation, so holding the key does not stack
        // dialogs; other keys return false.
        if(keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0){
            AbandonEditing();
            handled = true;
        }

        return handled;
    }
}
