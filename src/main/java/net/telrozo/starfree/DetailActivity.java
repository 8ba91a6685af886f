/*
 * Opens a popup, 80% by 75% of the screen, describing one sky object. The objectDetails extra
 * gives a key line, right ascension, declination and an optional distance. The key names a text
 * asset under details/ with four sections split by lines of "***": display name, image asset name
 * or "NA", image credit and description. Input that doesn't match these shapes closes the
 * activity.
 */
package net.telrozo.starfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_detail);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.width = (int)(dm.widthPixels * 0.8);
		params.height = (int)(dm.heightPixels * 0.75);
		getWindow().setAttributes(params);
		
		 Intent intent = getIntent();

		 String infoData=intent.getStringExtra("objectDetails");
		 // "**" in the incoming text stands for a degree sign.
		 String newInfoData=infoData.replace("**","°");
		 String[] infoDataArray=newInfoData.split("\\n");
		 

		 if ((infoDataArray.length!=3) && (infoDataArray.length!=4))
		 {
			 finish();
		 }
		 else
		 {
			 TextView objectRA=(TextView)findViewById(R.id.objectRA);
			 TextView objectDEC=(TextView)findViewById(R.id.objectDEC);
			 TextView objectDistance=(TextView)findViewById(R.id.objectDistance);		 
			 objectRA.setText(infoDataArray[1]);
			 objectDEC.setText(infoDataArray[2]);
			 // With only three lines there is no distance, so its view is collapsed to zero
			 // height.
			 if (infoDataArray.length==4) objectDistance.setText(infoDataArray[3]);
			 else if (infoDataArray.length==3) objectDistance.setHeight(0);
			 
			 // Slashes in the key become underscores, so a key "A/B" reads the asset
			 // details/A_B_detail.txt.
			 String objectFileNameString=infoDataArray[0].replace("/","_");
			 objectFileNameString=objectFileNameString+"_detail.txt";		 		 	 
			 String detailContent=readFromfile("details/"+objectFileNameString,this);
			 // An unreadable or missing file gives an empty string, which splits into one piece
			 // and fails the four-section check below.
			 String[] detailContentArray=detailContent.split("\\n\\*\\*\\*\\n");
			 
			 if (detailContentArray.length!=4)
			 {
				 finish();
			 }
			 else
			 {
				 TextView objectName=(TextView)findViewById(R.id.objectName);
				 ImageView objectImage=(ImageView)findViewById(R.id.objectImage);
				 TextView objectImageSource=(TextView)findViewById(R.id.objectImageSource);
				 TextView objectDescription=(TextView)findViewById(R.id.objectDescription);
				 objectName.setText(detailContentArray[0]);
				 objectDescription.setText(detailContentArray[3]);
				 
				 // With no image, the credit line is collapsed and the description loses its top
				 // padding.
				 if (detailContentArray[1].equals("NA"))
				 {
					 objectImageSource.setHeight(0);
					 int paddingLeft=objectDescription.getPaddingLeft();
					 int paddingRight=objectDescription.getPaddingRight();
					 int paddingBottom=objectDescription.getPaddingBottom();
					 objectDescription.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
				 }
				 else
				 { 
					 //Retrieve the image by opening the file in AssetManager, used to read files in assets folder.
					 try (InputStream imageStream=getAssets().open("details/"+detailContentArray[1]))
					 {
						 Bitmap bmp = BitmapFactory.decodeStream(imageStream);
						 objectImage.setImageBitmap(bmp);
					 } catch (Exception e){
						 //Proof against crashes, will use default image.
					 }
					 
					 objectImageSource.setText(detailContentArray[2]);
				 }
			 }
		 }
	}

	//Reads a text file from the assets folder into a string.
	private String readFromfile(String fileName, Context context) {
	    StringBuilder returnString = new StringBuilder();
	    BufferedReader input=null;
	    try {
	        input = new BufferedReader(
	                               new InputStreamReader(
	                            		   context.getAssets().open(fileName)));
	        
	        String line;
	        while ((line = input.readLine()) != null) {
	            // Every line gets a newline, including the last, so the final section keeps a
	            // trailing one.
	            returnString.append(line + "\n");
	        }
	        
	    } catch (Exception e)	    
	    {
	    	
	    }
	    finally
	    {
	    	if (input!=null)
	    		try {
					input.close();
				} catch (Exception e) {
				}
	    }
	    // Text read before an error is still returned; if the asset can't be opened the result is
	    // empty.
	    return returnString.toString();
	}
}
