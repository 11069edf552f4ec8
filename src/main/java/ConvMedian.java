import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class ConvMedian extends PApplet {
	
	PImage img;
	int w = 80;
	PFont fontA;
	boolean Deblur = false;
	boolean Blur = true;
	boolean Median = false;
	String Mode = "Blur";   
	/**
	 * Weights sum to 1 (5 - 4), so flat areas keep their colour. Sums outside 0..255 are clipped
	 * after the loop.
	 */
	float [][] matrixd = {{  0, -1,  0 }, 
			 			  { -1,  5,  -1 }, 
			 			  {  0, -1,  0  }};
	/**
	 * Nine weights of 1/9 give the plain mean of the 3x3 neighbourhood.
	 */
	float [][] matrixb = {{ 1/9f, 1/9f, 1/9f }, 
						  { 1/9f, 1/9f, 1/9f }, 	
						  { 1/9f, 1/9f, 1/9f }}; 
 

	public void setup(){
		frameRate (30);
		img = loadImage("input1.jpg");
		size(512,384);
		fontA = loadFont("CourierNew36.vlw");
		textFont(fontA, 32);
	}

	public void draw(){
		// The source is redrawn every frame and the filter reads from img, so effects never
		// accumulate.
		image(img,0,0);
		// The window is clipped to the image, and xend and yend are exclusive.
		int xstart = constrain(mouseX-w/2, 0, img.width);
		int ystart = constrain(mouseY-w/2, 0, img.height);
		int xend = constrain(mouseX+w/2, 0, img.width);
		int yend = constrain(mouseY+w/2, 0, img.height);
		int convSize = 3;
		int col = 0;
		
		loadPixels();
		
		for (int x=xstart; x<xend; x++) {
			for (int y=ystart; y<yend;y++) { 
				// keyPressed clears all flags first, so at most one is set.
				if (Deblur) {
					col = convolution(x, y, matrixd, convSize, img);
				}	
				if (Blur) {
					col = convolution(x, y, matrixb, convSize, img);
				}	
				if (Median) {
					col = median(x,y,convSize,img);
				}			

				int loc = x + y*img.width;
				pixels[loc] = col;
			}
		}
		updatePixels();
		text(Mode, 15, 35);
	}
	
	public int convolution(int x, int y, float[][] matrix, int matrixSize, PImage image) {
		float rtot = 0;
		float gtot = 0;
		float btot = 0;
		int offset = matrixSize / 2;
		for (int i = 0; i < matrixSize; i++){
			for (int j= 0; j < matrixSize; j++){
				int xloc = x+i-offset;
				int yloc = y+j-offset;
				// Indices are clamped on the flat array, not per axis. A neighbour past the left
				// or right edge reads from the adjacent row, and only indices before the first or
				// after the last pixel are clamped.
				int loc = constrain(xloc + image.width*yloc, 0, image.pixels.length-1);
				rtot += (red(image.pixels[loc]) * matrix[i][j]);
				gtot += (green(image.pixels[loc]) * matrix[i][j]);
				btot += (blue(image.pixels[loc]) * matrix[i][j]);
			}
		}
			rtot = constrain(rtot, 0, 255);
			gtot = constrain(gtot, 0, 255);
			btot = constrain(btot, 0, 255);
		return color(rtot,gtot,btot);
	}
	
	public int median(int x, int y, int matrixSize, PImage image) {
		// This one is a little more tricky since we're not going to use a matrix, but 
		// instead we work with histograms in each of the red, green and blue channels. There 
		// may be other methods to implement this. Let's start by initializing:
		
		// Variable for the median output color
		float rmed = 0;
		float gmed = 0;
		float bmed = 0;
		
		// Arrays to store histograms
		int[] rhist = new int[256]; 
		int[] ghist = new int[256]; 
		int[] bhist = new int[256]; 

		// Variables to add number of pixels
		int rtot = 0;
		int gtot = 0;
		int btot = 0;
		
		// Initialize the histograms at 0
		for (int i = 0; i < 256; i++) {
			rhist[i]=0;
			ghist[i]=0;
			bhist[i]=0;
		}

		int offset = matrixSize / 2;
		
		for (int i = 0; i < matrixSize; i++){
			for (int j= 0; j < matrixSize; j++){
				int xloc = x+i-offset;
				int yloc = y+j-offset;
				int loc = constrain(xloc + image.width*yloc, 0, image.pixels.length-1);
				rhist[(int)red(image.pixels[loc])]++;
				ghist[(int)green(image.pixels[loc])]++;
				bhist[(int)blue(image.pixels[loc])]++;
			}
		}
			
		// We created the histogram. Now we let's trraverse the arrays to find the median value
		// which we add to accumulations until we reach the middle number of pixels.
		
		for (int i = 0; i < 256; i++) {
			rtot += rhist[i];
			// Half of a 3x3 window is 4.5, so rmed ends as the highest bin with at most 4 samples
			// below it: the bin that holds the 5th of the nine sorted samples, the median.
			if (rtot - rhist[i] <= matrixSize*matrixSize/2.0) 
				rmed = i;
			gtot += ghist[i];
			if (gtot - ghist[i] <= matrixSize*matrixSize/2.0) 
				gmed = i;
			btot += bhist[i];
			if (btot - bhist[i] <= matrixSize*matrixSize/2.0) 
				bmed = i;
		}
	
		// The ouput color calculated to the output variable with median values
		rmed = constrain(rmed, 0, 255);
		gmed = constrain(gmed, 0, 255);
		bmed = constrain(bmed, 0, 255);
		return color(rmed,gmed,bmed);
	}
	
	
	public void keyPressed() {
		if (key != 'b' && key != 'd' && key != 'm') return; // other keys keep the mode
		// We reset the modes in order to run only one mode at a time
		Blur = false;  
		Deblur = false;	
		Median = false;	
		
		switch (key) {
		case 'b':
			Blur = true;
			fill(0,0,255);
			Mode = "Blur";   
			break;
		case 'd':
			Deblur = true;
			fill(255,0,0);
			Mode = "Deblur";   
			break;
		case 'm':
			Median = true;
			fill(0,255,0);
			Mode = "Median";   
			break;					
		}
	}

    public static void main(String args[]) {
    	String[] applicationArgs = new String[] { "--bgcolor=#ECE9D8", "ConvMedian" };
    	PApplet.main(applicationArgs);
    	}

}
