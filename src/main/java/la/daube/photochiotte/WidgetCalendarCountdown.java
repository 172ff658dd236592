/*
 * Renders two widget bitmaps: a calendar with one column per month and one row per day, and a
 * countdown to an event date drawn as a week grid, a spiral of discs, or a row or column of bars.
 * Both draw onto a new ARGB_8888 bitmap of the requested size and return it. Nothing is kept
 * between calls except the three layout constants. Calendar days are counted as day-of-year
 * numbers that continue past the current year's end, and calculej turns ddMMyyyy strings into that
 * same count so marked dates can be matched in drawCalendar's day loop. Colours come from HSV
 * hues: the calendar picks a random base hue on each call, and the countdown shifts hue once per
 * week.
 */
package la.daube.photochiotte;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Static drawing routines only; the int constants select the layout in drawCountdown.
 */
public class WidgetCalendarCountdown {
	static final String TAG="YYYcal";
	
	/**
	 * Values for drawCountdown's grid argument; only gridspiral and gridrectangle are tested by
	 * value, so gridbar and any other value fall through to the bar layout, horizontal when the
	 * height is at most the width and vertical otherwise.
	 */
	public static final int gridbar=0;
	public static final int gridspiral=1;
	public static final int gridrectangle=2;
	
	
    /**
     * Converts a ddMMyyyy string into a day number counted from 1 January of the current year: the
     * date's day of year plus the length of every year from the current one up to the one before
     * the date's year. Example: 5 January of next year gives 5 plus 365 or 366. For a year before
     * the current one the loop adds nothing. A string shorter than eight characters or holding
     * non-digits throws from substring or parseInt.
     */
    private static int calculej(String datez){
    	Calendar	calcal=Calendar.getInstance();
    	int		i;
    	int 	sumjsi0;
    	int 	SOMMEJSI;
    	int		j;
    	int 	d,m,a;
    	
    	// set zero time
		calcal.set(Calendar.HOUR_OF_DAY, 0);
		calcal.set(Calendar.MINUTE, 0);
		calcal.set(Calendar.SECOND, 0);
		calcal.set(Calendar.MILLISECOND, 0);
		
		
		int annee0=calcal.get(Calendar.YEAR); // annee de debut
		d=Integer.parseInt(datez.substring(0, 2));
		m=Integer.parseInt(datez.substring(2, 4));
		a=Integer.parseInt(datez.substring(4, 8));
		calcal.set(Calendar.DATE, d); // jour du mois
		calcal.set(Calendar.MONTH, m-1); // mois
		calcal.set(Calendar.YEAR, a); // an

		// Read before the loop, because the loop overwrites the fields that produce it.
		j=calcal.get(Calendar.DAY_OF_YEAR); // num jour

		sumjsi0=0;
		// Each pass reads the day of year of 31 December, which is that year's length (366 in a
		// leap year).
		for (i=annee0;i<a;i++) {
			calcal.set(Calendar.MONTH, 11); // mois
			calcal.set(Calendar.DATE, 31); // jour du mois
			calcal.set(Calendar.YEAR, i); // an
			SOMMEJSI=calcal.get(Calendar.DAY_OF_YEAR); 
			sumjsi0=sumjsi0+SOMMEJSI;
		}
		j=j+sumjsi0;
		return j;
    }
    
	/**
	 * Draws numbermonth columns, each headed by a month abbreviation and filled top to bottom with
	 * one cell per day, starting at the 1st of the current month; the height is split into 32
	 * rows, a header plus up to 31 days. Past days get a small disc and today and later days a
	 * framed cell. Weekends get a strip, Wednesdays their date, today its weekday and date, and
	 * each date in datez a yellow box with a cross. datez may be null or empty.
	 */
	public static Bitmap drawCalendar(int numbermonth,String[] datez,float largeur,float hauteur) {
	
        Bitmap bitmap = Bitmap.createBitmap((int) largeur, (int) hauteur, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); 
       
    	int[] dayn=null;
    	int		nbdayn=0;
    	if (datez!=null) {
    		nbdayn=datez.length;
    		if (nbdayn>0) {
   
    			dayn=new int[nbdayn];
    			// Converted once so the day loop can compare each entry directly with its running
    			// day number i.
    			for (int i=0;i<nbdayn;i++) {
    				dayn[i]=calculej(datez[i]);
    			}
    		}
    	}

    	    // couleurs rdm
    	    float	hh=(float)(Math.random()*360.0);
    	    // Five hues 72 degrees apart starting from a random one, so each call gets a new but
    	    // evenly spread palette; each subtraction keeps a hue within 0 to 360.
    	    float	hhs1=hh+72;
    	    if (hhs1>360) hhs1=hhs1-360;
    	    float	hhs2=hhs1+72;
    	    if (hhs2>360) hhs2=hhs2-360;
    	    
    	    float	hhs3=hhs2+72;
    	    if (hhs3>360) hhs3=hhs3-360;
    	    float	hhs4=hhs3+72;
    	    if (hhs4>360) hhs4=hhs4-360;
    	    
    	    // mc1 is darker (value 0.8) and is used for Sunday strips and the crosses on marked
    	    // dates; mc2 to mc5 are the four season colours.
    	    int mc1 = Color.HSVToColor(new float[]{hh, 1.0f, 0.8f});
    	    int mc2 = Color.HSVToColor(new float[]{hhs1, 1.0f, 1.0f});
    	    int mc3 = Color.HSVToColor(new float[]{hhs2, 1.0f, 1.0f});
    	    int mc4 = Color.HSVToColor(new float[]{hhs3, 1.0f, 1.0f});
    	    int mc5 = Color.HSVToColor(new float[]{hhs4, 1.0f, 1.0f});
   
       	Calendar calcal = GregorianCalendar.getInstance(); // CALENDAR
    	calcal.set(Calendar.HOUR_OF_DAY, 0);
    	calcal.set(Calendar.MINUTE, 00);
    	calcal.set(Calendar.SECOND, 0);
    	calcal.set(Calendar.MILLISECOND, 0);
    	int annee0=calcal.get(Calendar.YEAR); // annee de debut 
    	int jcurrent=calcal.get(GregorianCalendar.DAY_OF_YEAR); 
    	int nmois=numbermonth;
    	int mcurrent=calcal.get(GregorianCalendar.MONTH); 
    	// nmaxmois can exceed 11; the loop below folds it back into a month index mfin and counts
    	// the wrapped years in numy.
    	int nmaxmois=mcurrent+nmois;
    	calcal.set(Calendar.MONTH, mcurrent); 
    	calcal.set(Calendar.DATE, 1); // jour du mois
    	int jcm1 = calcal.get(GregorianCalendar.DAY_OF_YEAR); // DEBUT MOIS CURRENT
    	// jc starts one past the 1st of the current month and grows by the days to each year end
    	// crossed, so the loop's end bound keeps counting past 31 December as calculej does.
    	int jc = jcm1+1;
    	int mfin=nmaxmois;
    	int numy=0;
    	while (mfin>11) {
    		mfin-=12;		// numero de mois
    		numy++;			// numero d'annee
 			calcal.set(Calendar.DATE, 31); // jour du mois
   			calcal.set(Calendar.MONTH, 11); // mois

   			// On the first wrap only the days from the 1st of the current month to year end are
   			// added; later wraps add a whole year.
   			if (calcal.get(Calendar.YEAR)==annee0) { // meme annee
   			   	jc+=(calcal.get(GregorianCalendar.DAY_OF_YEAR)-jcm1);
   			} else { // annee suivante
   				jc+=calcal.get(GregorianCalendar.DAY_OF_YEAR);
   			}
 			calcal.set(Calendar.YEAR, annee0+numy); // an
    	}
		calcal.set(Calendar.MONTH, mfin); 
    	calcal.set(Calendar.DATE, 10); // jour du mois
		int j=calcal.get(GregorianCalendar.DAY_OF_YEAR);
		
    	// Exclusive upper bound of the day loop: jc plus the day of year of the 10th of month
    	// mfin, in the year numy wraps ahead.
    	int ndayj= j+jc;
	  	
	  	Calendar todayc = GregorianCalendar.getInstance();
	  	todayc.set(Calendar.HOUR_OF_DAY, 0);
	  	todayc.set(Calendar.MINUTE, 0);
  
	  	todayc.set(Calendar.SECOND, 0);
	  	todayc.set(Calendar.MILLISECOND, 0);
  
	  	todayc.set(Calendar.YEAR, annee0);
	  	
	  	// Today's day of year, on the same scale as the loop's i, so i<gtoday marks past days.
	  	int gtoday=jcurrent;

    	canvas.drawColor(Color.alpha(0));

        Paint mchi = new Paint();
        mchi.setColor(mc2);
        Paint mchr = new Paint();
        Paint mchr2 = new Paint();
        Paint mchi3 = new Paint();
        
        mchr.setColor(mc2);
        mchr.setStrokeWidth(1);
        mchr2.setColor(mc1);
        mchi3.setColor(mc2);
        mchr.setAntiAlias(true);
        mchr2.setAntiAlias(true);
        mchi3.setAntiAlias(true);
    	Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);

    	// A month slot is largeur/numbermonth wide and a row hauteur/32 high; 10% of each is a
    	// margin on both sides, so a cell fills 80% of its slot. Example: 320 px over 4 months
    	// gives 80 px slots, 8 px margins and 64 px cells.
    	float cellwidth=largeur/numbermonth;
    	float cellheight=hauteur/32;
    	float dday=cellheight*0.1f;
    	float dhday=cellwidth*0.1f;
    	
    	cellheight=cellheight-(2f*dday);
    	cellwidth=cellwidth-(2f*dhday);

        Paint tppm = new Paint();
        tppm.setTextAlign(Paint.Align.CENTER);
        tppm.setTypeface(Typeface.SANS_SERIF);
        tppm.setTextSize(cellheight);
        tppm.setColor(Color.YELLOW);
		tppm.setShadowLayer(2, 1, 1, Color.BLACK);
        
        float hhhloc=cellwidth/2;
        // Centre of the first column: its left margin plus half a cell; advanced by one full slot
        // per month.
        float aph=hhhloc+dhday;// centrage
        
        String[] monthn={"Jr","Fr","Mh","Ap","My","Jn","Jl","At","Se","Oe","Ne","De"};
	 
    	for (int i=mcurrent;i<(mcurrent+nmois);i++) {    // boucle mois
            int ipos=i;
    		// Wraps the month index past December so a span crossing the year shows the right
    		// abbreviations.
    		while (ipos>11) {ipos-=12;} 
    		canvas.drawText(monthn[ipos],aph, cellheight, tppm);
    		
    		aph+=((cellwidth+dhday)+dhday);
      	} // end boucle mois
    				
		mchr.setAlpha(120);
		mchr2.setShadowLayer(2, 1, 1, Color.BLACK);
		mchi3.setShadowLayer(2, 1, 1, Color.BLACK);
		mchr.setShadowLayer(2, 1, 1, Color.BLACK);
		mchr.setStyle(Paint.Style.STROKE);

		String[] weekday={"","m","tu","w","th","f","sa","su"};
		// j2 is the day of year inside todayc's year and is incremented before use, so the first
		// pass lands on the 1st of the current month.
		int j2=jcm1-1;
 
    	// Month and day of the previous pass; they start at zero so the year-change test cannot
    	// fire on the first pass.
    	int countmay2=0;
    	int countday2=0;
    	Paint textsatf=new Paint();
    	textsatf.setAntiAlias(true);
    	textsatf.setColor(Color.RED);
    	textsatf.setTypeface(Typeface.DEFAULT_BOLD);
    	textsatf.setTextAlign(Paint.Align.CENTER);
    	textsatf.setTextSize(cellheight*1);
		Calendar seasonc = GregorianCalendar.getInstance();
		seasonc.set(Calendar.HOUR_OF_DAY, 0);
		seasonc.set(Calendar.MINUTE, 0);
	  	seasonc.set(Calendar.SECOND, 0);
	  	seasonc.set(Calendar.MILLISECOND, 0);
		seasonc.set(Calendar.YEAR, annee0);
		// Day of year of the 21st of March, June, September and December in the current year, used
		// as season starts.
		int[] nseaj=new int[4];
		seasonc.set(Calendar.DATE, 21);
		for (int i=0;i<4;i++) {
			seasonc.set(Calendar.MONTH, 2+(3*i));
			nseaj[i]=seasonc.get(GregorianCalendar.DAY_OF_YEAR);
  		}
	  
		int[] mcs={mc2,mc3,mc4,mc5};
    	for (int nn=0;nn<=3;nn++) {
    		// Sets the color for the 1st of the current month: the season it falls in, winter
    		// (mcs[3]) before the 21st of March.
    		if ((((nn<3)&&(nseaj[nn]<=jcm1)&&(jcm1<=nseaj[nn+1]))||((nn==3)&&(jcm1<=nseaj[0])))) {
      		mchi.setColor(mcs[nn]); 
      		mchr.setColor(mcs[nn]); 
      		mchi3.setColor(mcs[nn]); 
      		mchr.setAlpha(80);
    		}
    	}
    	float ypos=0;
    	float x0=0;
     	// i runs in the continuing day-number scale shared with gtoday and dayn, while j2 and
     	// todayc track the real calendar date.
     	for (int i=jcm1;i<ndayj;i++) {    // boucle days

    		j2++;

         // After 31 December the date moves to 1 January of next year; the test uses the previous
         // pass's values, so it must come before todayc is set.
         if ((countmay2==11)&(countday2==31)) { // change annee
     				todayc.set(Calendar.YEAR, annee0+1); // an	
     				j2=1;
     		}
 			todayc.set(Calendar.DAY_OF_YEAR, j2);
 			countday2=todayc.get(GregorianCalendar.DATE);
 			countmay2=todayc.get(GregorianCalendar.MONTH);
    		
    		float y0=ypos+dday;
    		// The 1st starts a new column just under the header row; the first day only gets the
    		// left margin, later ones also skip a cell and its right margin, giving one slot per
    		// month.
    		if (countday2==1) { // nouveau mois : colonne suivante
    			x0+=dhday;
    			y0=(dday+dday)+cellheight;
    			if (i!=jcm1) x0+=(cellwidth+dhday);
    		}
    		
    		// Calendar numbers Sunday 1 to Saturday 7; Sunday becomes 8 and all shift down so
    		// Monday is 1 and Sunday 7, matching the weekday array.
    		int dow=todayc.get(GregorianCalendar.DAY_OF_WEEK);
    		if (dow==1) dow=8;
    		dow--; // 1-7 lundi-dimanche
    		
     		if (i==gtoday) mchr.setAlpha(80);
 
    		// On a season start date the frame colours switch to that season's colour for the rest
    		// of the loop.
    		for (int nn=0;nn<4;nn++) {
        		if (nseaj[nn]==j2) {
          		mchi.setColor(mcs[nn]); 
          		mchr.setColor(mcs[nn]); 
          		mchi3.setColor(mcs[nn]); 
          		mchr.setAlpha(80);
        		}
        	}
    		
     		// Today and future days: four filled margin bars frame the cell, two lines mark its
     		// right and bottom edges and a translucent outline is drawn on top.
     		if (i>=gtoday) {
    			canvas.drawRect(x0-dhday, y0-dday, x0+cellwidth+dhday, y0, mchi);
    			canvas.drawRect(x0-dhday, y0, x0, y0+cellheight, mchi);
    			canvas.drawRect(x0+cellwidth, y0, x0+cellwidth+dhday, y0+cellheight, mchi);
    			canvas.drawRect(x0-dhday, y0+cellheight, x0+cellwidth+dhday,y0+cellheight+dday, mchi);
    			// lines
    			canvas.drawLine(x0+cellwidth, y0, x0+cellwidth, y0+cellheight, mchi3);
    			canvas.drawLine(x0, y0+cellheight, x0+cellwidth, y0+cellheight, mchi3);
    			canvas.drawRect(x0, y0, x0+cellwidth, y0+cellheight, mchr);
    		} 	
    		if (i<gtoday) { // been there
    			// Past days are shown only as a disc of radius 0.3 cell heights at the cell
    			// centre.
    			canvas.drawCircle((float) ((x0+(x0+cellwidth))/2.0), (float) ((y0+(y0+cellheight))/2.0), cellheight*0.3f, mchi3);
    		}
    		
 			// Weekend strips cover the left fifth of the cell.
 			float w=x0+cellwidth/5;
    		if (dow==6) {
    			// samedi
    			canvas.drawRect(x0, y0, w, y0+cellheight, mchi3);
    		} else if (dow==7) {
    			 // sunday
    			canvas.drawRect(x0, y0, w, y0+cellheight, mchr2);
    		} else if (dow==3) {
    			// Wednesdays show their day of month, except today, which gets its own label
    			// below.
    			if (i!=gtoday) canvas.drawText((""+todayc.get(GregorianCalendar.DATE)), x0+hhhloc, (y0+cellheight)-dday, tppm);
    			
    		}

    	    if (nbdayn>0) {
    	    	for (int nn=0;nn<nbdayn;nn++) {
    	    		if (i==dayn[nn]) {
    	    			// tppm is the yellow text paint, so a marked date becomes a filled yellow
    	    			// box crossed in mc1.
    	    			canvas.drawRect(x0, y0, x0+cellwidth, y0+cellheight, tppm);
    	    			canvas.drawLine(x0, y0, x0+cellwidth, y0+cellheight, mchr2);
    	    			canvas.drawLine(x0, y0+cellheight, x0+cellwidth, y0, mchr2);
    	    		}
    	    	}
    	    }
    	    
    		// Drawn last so it stays on top of everything else in the cell.
    		if (i==gtoday) canvas.drawText((weekday[dow])+(""+todayc.get(GregorianCalendar.DATE)), x0+hhhloc, (y0+cellheight)-dday, tppm);
    		
    		// The next row starts one margin below this cell's bottom margin.
    		ypos=y0+cellheight+dday;
    	}
 
    	return bitmap;
    }


	/**
	 * Draws the time left until 8:00 on the given day, month (1 to 12) and year in the layout
	 * chosen by grid, with the label nomm and the remaining time as text. Every layout draws one
	 * shape per calendar day from today to the event, shrinks today's shape by the part of the day
	 * already gone and marks the event day with a yellow disc. unmillimetre only scales text in
	 * the rectangle layout.
	 */
	public static Bitmap drawCountdown(float unmillimetre, int jour3, int mois3, int annee3, String nomm, int grid,
			int largeur, int hauteur) {
		
        Bitmap bitmap = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); 
        
		
		Calendar calcal = GregorianCalendar.getInstance();

		
		// Hours elapsed today as a decimal, e.g. 18:30 gives 18.5; it sizes today's partial shape.
		float dayhour=calcal.get(GregorianCalendar.HOUR_OF_DAY)+((float)calcal.get(GregorianCalendar.MINUTE)/60f);
		
		
		Calendar eventcal = GregorianCalendar.getInstance();
		
		eventcal.set(Calendar.HOUR_OF_DAY, 8);
		eventcal.set(Calendar.MINUTE, 00);
	  	eventcal.set(Calendar.SECOND, 0);
	  	eventcal.set(Calendar.MILLISECOND, 0);
		eventcal.set(Calendar.DATE, jour3); // jour du mois
	  	eventcal.set(Calendar.MONTH, mois3-1); 
	  	eventcal.set(Calendar.YEAR, annee3); // an
		
	  	// Fractional days until the event, negative once it has passed; weeks and 30.5-day months
	  	// are derived from it.
	  	float deltadays=(((eventcal.getTimeInMillis()-calcal.getTimeInMillis())/1000f)/3600f)/24f;
	  	float deltaweeks=deltadays/7f;
	  	DecimalFormat df5 = new DecimalFormat("0.00000");
	    String ds = df5.format(deltadays);
	    DecimalFormat df6 = new DecimalFormat("0.000000");
	    String dw = df6.format(deltaweeks);
	    DecimalFormat df7 = new DecimalFormat("0.000000");
	    float deltamonths=deltadays/30.5f;
	    String dm = df7.format(deltamonths);
     	// 6/18 equals 8/24, the event hour as a fraction of a day, so this is the ceiling of whole
     	// days minus hour/24, i.e. the number of calendar days from today to the event date.
     	// Example: event three days ahead, now 20:00, gives deltadays 2.5; 2.5 - 0.333 = 2.17,
     	// ceiling 3.
     	int mwdc=(int)Math.ceil(deltadays-(6f/18f));
    	 
         canvas.drawColor(Color.alpha(0));
         int a=calcal.get(GregorianCalendar.DAY_OF_WEEK);
 	     if (a==1) a=7;else a--; // 1-7 lundi-dimanche

  	   // Week columns when the first column starts on the Monday before today: today's weekday
  	   // plus the days left, over 7, rounded up. Example: Wednesday (3) with 10.2 days gives
  	   // ceil(13.2/7) = 2.
  	   int wb=(int)Math.ceil((deltadays+a)/7.0); // nombre de semaines

  	   float dx=(float)largeur/(float)wb;  // taille cellule x
  	   float dy=(float)hauteur/7f;        // taille cellule y

  	   // 7.5% of each cell on both sides is a gap, leaving 85% for the shape.
  	   float dhd=dx*0.075f;
  	   float dvd=dy*0.075f;
  	   
  	   dx=dx*0.85f;	
  	   dy=dy*0.85f;
  	   
       Paint textsat=new Paint();
       textsat.setAntiAlias(true);
       textsat.setColor(Color.YELLOW);
	   textsat.setShadowLayer(4, 1, 1, Color.BLACK);
	         
       Paint paintc = new Paint();
       paintc.setAntiAlias(true);
	   paintc.setShadowLayer(4, 1, 1, Color.BLACK);
	   
  	   // hue
  	   float dhue=300/(float)wb;
  	   // Hues span 300 degrees in steps of 300/wb per week, and in every layout today's week gets
  	   // the highest hue.
  	   float hstart=60+dhue;
	   paintc.setColor(Color.HSVToColor(new float[]{hstart, 1.0f, 1f}));
	   
      	// ****************************** GRILLE
       if (grid==gridrectangle) {
    	   // nday starts at minus today's weekday, so in the first column it reaches 0 on today's
    	   // row; earlier rows stay negative and are skipped.
    	   int nday=-a;
    	   float dh2=hstart+wb*dhue-dhue;
    	   float dhdown=0;
	       for (int jx=1;jx<=wb;jx++) {   // semaines
	    	 float x0=dhdown+dhd;
	    	 float dvdown=0;
	         for (int jy=1;jy<=7;jy++) {  // jours
	        	 // Saturation rises down the column from about 0.57 on Monday to 1.0 on Sunday,
	        	 // while value falls by the same amount.
	        	 float sat=((float)jy/14f)+0.5f;
	        	 paintc.setColor(Color.HSVToColor(new float[]{dh2, sat, 1.8f-sat}));
	        	 float y0=dvdown+dvd;
	        	 nday++;
		         // Only days from today (0) to the event day (mwdc) are drawn.
		         if ((nday>=0)&&(nday<=mwdc)) {
		        	 float x1=x0+dx;
		        	 float y1=y0+dy;
		        	 if (nday==0) {
		        		// aujourd'hui : carre reduit selon l'heure
		        	    double ddm=1-(dayhour/24f);
		        	    // The side is scaled by the square root of the fraction of day left, so
		        	    // the area equals that fraction; at 18:00 ddm is 0.25 and the square is
		        	    // half size, anchored at the bottom-right corner.
		        	    canvas.drawRect(x1-(float) Math.sqrt(ddm)*dx, y1-(float) Math.sqrt(ddm)*dy, x1, y1, paintc);
		        	 } else {
		        		 // Other days are hollow squares made of four bars a quarter of the cell
		        		 // thick.
		        		 canvas.drawRect(x0, y0, x1, y0+dy/4f, paintc);
		        		 canvas.drawRect(x0, dy*3f/4f+y0, x1, y1, paintc);
		        		 canvas.drawRect(x0, y0, x0+dx/4f, y1, paintc);
		        		 canvas.drawRect(dx*3f/4f+x0, y0, x1, y1, paintc);
		        	 }
		        	 // The event day is filled and carries a yellow disc; when the event is today
		        	 // this covers the partial square.
		        	 if (nday==mwdc) {
		        		 canvas.drawRect(x0, y0, x1, y1, paintc);
		        		 canvas.drawCircle(dx/2f+x0, dy/2f+y0, Math.min(dy/4f, dx/4f), textsat);
		        	 }
		         }
		        dvdown=y0+dy+dvd;
	         }
	         // Hue steps down per week column, and x advances one cell plus both gaps.
	         dh2-=dhue;
	         dhdown=x0+dx+dhd;
	       }
	         
	       textsat.setTextAlign(Paint.Align.CENTER);
	       textsat.setTypeface(Typeface.SANS_SERIF);
    	   textsat.setTextSize(unmillimetre*7);
  
    	   canvas.drawText(nomm, largeur/2f, hauteur*0.2f, textsat);
    	   textsat.setTypeface(Typeface.DEFAULT_BOLD);
    	   textsat.setTextSize(unmillimetre*7);
    	   // Below two weeks the count is shown in days, otherwise in weeks, with no unit suffix
    	   // in this layout.
    	   if (deltaweeks>=2) {
    		   canvas.drawText(dw	 , largeur/2f, hauteur*0.8f, textsat);
    	   } else {
    		   canvas.drawText(ds	 , largeur/2f, hauteur*0.8f, textsat);
    	   }
       // ****************************** SPIRALE       
       } else if (grid==gridspiral) {

    	      // Screen centre; wmin, the shorter side, bounds the spiral's radius.
    	      float spm=hauteur/2f; // m to screen center
    	      float spm2=largeur/2f;
    	      float wmin=Math.min(hauteur,largeur); // for r max
    	    	 
    	      // dpolar2, the degrees left in the day, becomes today's pie sweep, and dpolar turned
    	      // half a turn is its start angle, measured from 3 o'clock clockwise. At 18:00 the
    	      // start is 90 (6 o'clock) and the sweep 90; at midnight the sweep is a full disc.
    	      float dpolar=((360*dayhour)/24f);
    	      float dpolar2=360-dpolar;
    	      // set 1/4 turn pos
    	      if (dpolar<180) dpolar=dpolar+180;
    	      else dpolar=dpolar-180;

    	      // droite passant par deux points (nombre de jours, taille)
	    	  float[][] valpts=new float[][]{{3f,4f},{60f,15f}};
	    	     
	    	  // Line through the two points: about 0.193 per day plus 3.42, so wmin is divided by
	    	  // about 4 for 3 days and by 15 for 60 days, giving smaller discs for longer
	    	  // countdowns.
	    	  float aa=(valpts[0][1]-valpts[1][1])/(valpts[0][0]-valpts[1][0]);
	    	  float bb=valpts[0][1]-(valpts[0][0]*aa);
	    	  float ww=wmin/((aa*mwdc)+bb);
	    	  // Negative, so the discs shrink linearly and the last day's radius is ww/1.3. On the
	    	  // event day itself (mwdc 0) only today's place is drawn, at radius ww.
	    	  float stepp=((ww/(1.3f))-ww)/Math.max(mwdc,1);
	    	     
		      // The outermost centre must sit its own radius inside half the shorter side; today's
		      // radius ww is the inner limit.
		      float wmaxlimit=(((wmin/2f))-(rayon(mwdc, stepp, ww)));
		      double wmaxlimit2=rayon(0, stepp, ww);
		      // step is the distance per day and cc today's distance, chosen so step*mwdc+cc
		      // equals wmaxlimit exactly and the last disc just touches the edge.
		      double step=(wmaxlimit-wmaxlimit2)/((mwdc+0.2));  // step px per day
		      double cc=wmaxlimit2+(0.2*step);
		    	 
		      // Moves a from today's weekday to the event day's weekday, so it can step back one
		      // day per disc below.
		      for (int i=0;i<mwdc;i++) {
		    	  a++;
		    	  if (a==8) a=1;
		      }
	      	 
		      String[] weekspiral={"","m","","w","","f","","su"};
		      float[][] posw=new float[2][7];
		      paintc.setStrokeWidth(5);
		      // Drawn from the event back to today, so nearer days paint over farther ones.
		      for (int nn=mwdc;nn>=0;nn--) {
		    		 	float vv=(0.5f+(((float)a)/14f));
		    		 	paintc.setColor(Color.HSVToColor(new float[]{hstart, vv,  1.8f-vv}));
		    		 	// angle entre deux jours en radians
		    		 	double[] p=xy(nn,step, cc,0.8796459430051421);
		    		 	// xy puts disc nn at a fixed angle step per day and a distance growing
		    		 	// with nn, forming an outward spiral, while rayon makes the radius shrink
		    		 	// with nn.
		    		 	float r3=rayon(nn, stepp, ww);
		    		 	float xx0=(float) p[0]+spm2;
		    		 	float yy0=(float) p[1]+spm;
		    		 	if (nn!=0) canvas.drawCircle(xx0, yy0, r3, paintc);
		    		 
		    		 	// The event day gets a small yellow centre dot; today is drawn as a pie of
		    		 	// the remaining hours instead of a full disc.
		    		 	if (nn==mwdc) {
		    		 		canvas.drawCircle(xx0, yy0, r3/4f, textsat);
		    		 		textsat.setColor(Color.YELLOW);
		    			} else if (nn==0) {
		    				canvas.drawArc(new RectF(xx0-r3,yy0-r3,xx0+r3,r3+yy0),dpolar ,dpolar2, true, paintc);
		    			}
		    		 
		    		 // For the last seven days up to the event the centre is stored by weekday, so
		    		 // the labels below sit on those discs; only Monday, Wednesday, Friday and
		    		 // Sunday have text.
		    		 if ((nn>mwdc-7)&&(nn<=mwdc)) {
		    			 posw[0][a-1]=xx0;
		        		 posw[1][a-1]=yy0;
		        	 }  
		        	 a--;
		        	 // Going from Monday back to the previous Sunday shifts the hue by one week
		        	 // step.
		        	 if (a==0) {a=7;hstart=hstart+dhue;}
		      } 
    	   
		    	float tsize=spm2/6f;
		    	textsat.setTextAlign(Paint.Align.CENTER);
		    	textsat.setTextSize(tsize);
		    	textsat.setTextSkewX(-0.25f);
		    	textsat.setShadowLayer(10, 3,3, Color.BLACK);
		    	for (int i=0;i<7;i++) {
		    		canvas.drawText(weekspiral[i+1] , posw[0][i],posw[1][i], textsat);
		    	}
		    	textsat.setTextSkewX(0);	
		    	textsat.setTextAlign(Paint.Align.LEFT);
		    	textsat.setTypeface(Typeface.SANS_SERIF);
		    	float tsizename=spm2/4f;
		    	textsat.setTextSize(tsizename);
		    	canvas.drawText(nomm, 15,tsizename+15, textsat);
		    	textsat.setTypeface(Typeface.DEFAULT_BOLD);
		    	textsat.setTextAlign(Paint.Align.RIGHT);
		    	textsat.setTextSize(tsize);
		    	// The unit is chosen by size: months from 10, weeks from 4, days below that.
		    	if (deltamonths>=10) {
		    		canvas.drawText(dm	+"m", largeur-15f, hauteur-15f, textsat);
		    	} else if (deltaweeks>=4) {
		    		canvas.drawText(dw	+"w", largeur-15f, hauteur-15f, textsat);
		    	} else {
		    		canvas.drawText(ds	+"d", largeur-15f, hauteur-15f, textsat);
		    	}
		    	textsat.setTextAlign(Paint.Align.LEFT);
		    	textsat.setTextAlign(Paint.Align.LEFT);
       } else if (hauteur<=largeur) {
	  	   // WIDTH HORIZONTAL ROW
	  	   float bh=hauteur*0.9f;
	  	   // One bar per day from today to the event inclusive.
	  	   float nbars=mwdc+1;
	  	   float cw=largeur/nbars;
	  	   float dhgap=cw*0.05f;
	  	   float dvdown=hauteur*0.05f;
	  	   
	  	   // Today's bar is scaled in both directions by the square root of the fraction of day
	  	   // left, so its area is that fraction.
	  	   float drf=(float)Math.sqrt(1.0f-(dayhour/24f));
	  	   // Chosen so mwdc full bars plus today's bar of bw*drf fill 90% of the width, and the
	  	   // gaps (5% of cw on each side of each bar) take the other 10%. Example: 500 px, 4 days,
	  	   // drf 0.5 gives cw 100 and bw 450/4.5 = 100 px.
	  	   float bw=0.9f*cw*nbars/(mwdc+drf);
	  	   float bhtoday=bh*drf;
	  	   float bwtoday=bw*drf;
	  	   // As in the spiral, a ends on the event day's weekday and is stepped back per bar.
	  	   for (int i=0;i<mwdc;i++) { // from today to future
	  		   a++;
	  		   if (a==8) a=1;
	  	   }

	  	   float curh=bh;
	  	   float xright=largeur;
	  	   // Bars are laid right to left, with the event day at the right edge and today at the
	  	   // left.
	  	   for (int jx=mwdc;jx>=0;jx--) { // FUTURE TO TODAY 
	  		   float x1=xright-dhgap;
	  		   float sat=((float)a/14f)+0.5f;
	  		   paintc.setColor(Color.HSVToColor(new float[]{hstart, sat, 1.8f-sat}));
	  		   float x0;
	  		   float hh;
	  		   float wbar;
	  		   if (jx==0) { // TODAY jx=0
	  			  x0=x1-bwtoday;
	  			  hh=bhtoday;
	  			  wbar=bwtoday;
	  		   } else {
	  			  x0=x1-bw;
	  			  wbar=bw;
	  			  hh=curh;
	  		   }
	  		   canvas.drawRect(x0,dvdown,x0+wbar,dvdown+hh,paintc);

	  		   if (jx==mwdc) canvas.drawCircle(x0+wbar/2f,hh/2f+dvdown,Math.min(hh/4f, wbar/4f),textsat);
	        	
	  		   a--;
	  		   if (a==0) {
	  			   hstart=hstart+dhue;
	  			   a=7;
	  		   }
	  		   // The next bar's right edge sits one gap left of this bar's left edge, and that bar
	  		   // then subtracts its own gap.
	  		   xright=x0-dhgap;
	  		   bw=wbar;
	  		   curh=hh;
	  	   }
	  	   
		       textsat.setTextAlign(Paint.Align.LEFT);
		       textsat.setTypeface(Typeface.SANS_SERIF);
		       textsat.setTypeface(Typeface.DEFAULT_BOLD);
		       textsat.setTextSize(hauteur/3f);
		       canvas.drawText(nomm, largeur*0.1f, bh, textsat);	
		       
		      // Months from 1, weeks from 4, days below that.
		      if (deltamonths>=1.0f) {
		    	   canvas.drawText(dm	 +"m", largeur*0.05f, hauteur*0.8f, textsat);
		       } else if (deltaweeks>=4) {
		    	   canvas.drawText(dw	 +"w", largeur*0.05f, hauteur*0.8f, textsat);
		       } else {
		    	   canvas.drawText(ds	 +"d", largeur*0.05f, hauteur*0.8f, textsat);
		       }	
	   } else {
	  	   // HEIGHT VERTICAL ROW
	  	   float bw=largeur*0.9f; // WIDTH
	  	   float dhdown=largeur*0.05f;
	  	   float nbars=mwdc+1;
	  	   // Same scheme turned upright: bars span 90% of the width and share the height, with the
	  	   // event at the bottom.
	  	   float ch=hauteur/nbars;
	  	   float dvgap=ch*0.05f;
	  	   
	  	   // The fraction of day left is used as is here, so today's bar shrinks by it in each
	  	   // direction and its area by its square.
	  	   float drf=1.0f-(dayhour/24f);
	  	   // mwdc full bars plus today's shorter one fill 90% of the height, and the gaps take the
	  	   // rest.
	  	   float bh=0.9f*ch*nbars/(mwdc+drf); // HEIGHT
	  	   float bwtoday=bw*drf;
	  	   float bhtoday=bh*drf;
	  	   
	  	   for (int i=0;i<mwdc;i++) { // from today to future
	  		   a++;
	  		   if (a==8) a=1;
	  	   }
	  	   float ybottom=hauteur;
	  	   for (int jx=mwdc;jx>=0;jx--) { // FUTURE TO TODAY 
	  		   float y1=ybottom-dvgap;
	  		   float sat=((float)a/14f)+0.5f;
	  		   paintc.setColor(Color.HSVToColor(new float[]{hstart, sat, 1.8f-sat}));
	  		   float y0;
	  		   float hh;
	  		   float wbar;
	  		   if (jx==0) { // TODAY jx=0
	  			  y0=y1-bhtoday;
	  			  wbar=bwtoday;
	  			  hh=bhtoday;
	  		   } else {
	  			  y0=y1-bh;
	  			  hh=bh;
	  			  wbar=bw;
	  		   }
	  		   canvas.drawRect(dhdown,y0,dhdown+wbar,y0+hh,paintc);
	  		   if (jx==mwdc) {
	  			   canvas.drawCircle(wbar/2f+dhdown,hh/2f+y0,Math.min(hh/4f, wbar/4f),textsat);
	  		   }        		 
	        	
	  		   a--;
	  		   if (a==0) {
	  			   hstart=hstart+dhue;
	  			   a=7;
	  		   }
	  		   ybottom=y0-dvgap;
	  		   bh=hh;
	  		   bw=wbar;
	  	   }
	  	   
		       textsat.setTextAlign(Paint.Align.LEFT);
		       textsat.setTypeface(Typeface.SANS_SERIF);
		       textsat.setTypeface(Typeface.DEFAULT_BOLD);
		       textsat.setTextSize(largeur/2f/6f);
		       canvas.drawText(nomm, dhdown,0.2f*hauteur,textsat);	
		       
		      if (deltamonths>=1.0f) {
		    	   canvas.drawText(dm	 +"m", dhdown,hauteur*0.8f, textsat);
		       } else if (deltaweeks>=1) {
		    	   canvas.drawText(dw+"w", dhdown,hauteur*0.8f, textsat);
		       } else {
		    	   canvas.drawText(ds	 +"d", dhdown,hauteur*0.8f, textsat);
		       }
	   }	

    	return bitmap;

	}
		
	 
	 /**
	  * Point on an Archimedean spiral: distance ra*nn+rb at angle nn*alpha0andeclage radians,
	  * returned as {x, y} with sin for x and cos for y, so nn 0 lies straight below the centre on
	  * screen, where y grows downward.
	  */
	 private static double[] xy(int nn, double ra, double rb, double alpha0andeclage) {
	  double r,x,y;
	  
	  r=(ra*nn)+rb;
	  double ang=alpha0andeclage*nn;
	  x=Math.sin(ang)*r;
	  y=r*Math.cos(ang);
	  double[] resallxy={x,y};
	  return resallxy;
	 }
	 
	 /**
	  * Linear radius ra*nn+rb; with the negative stepp the spiral passes, it shrinks as nn grows.
	  */
	 private static float rayon(int nn,float ra,float rb) {
		 return (ra*nn)+rb;
	 }

}
