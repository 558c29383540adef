/*
 * Turns the text form of one frame into a Frame of renderer calls and sound cues, and packs quad
 * vertices into a shared direct float buffer. parse walks the draw section one character at a time
 * and fills pooled argument arrays. Each finished operation goes to
 * appendOperationArgumentsInFrame, which for quad and animation operations writes vertex data
 * through setDrawQuadArgumentsInBuffer and stores the buffer offset in the arguments. addAudio
 * reads the part after '|'. Argument arrays, the sound array and the buffer are all static and
 * reused, so a returned Frame is valid only until the next parse, and calls must not overlap.
 */
package com.dalsarix.roborangers;

import android.util.Log;
import android.util.SparseArray;

import com.valvonix.valvonix.parser.Renderer;
import com.valvonix.valvonix.parser.impl.BindTextureRenderer;
import com.valvonix.valvonix.parser.impl.BlendingModeRenderer;
import com.valvonix.valvonix.parser.impl.ColorRenderer;
import com.valvonix.valvonix.parser.impl.DrawAnimationFrameRenderer;
import com.valvonix.valvonix.parser.impl.DrawQuadCroppedVBORenderer;
import com.valvonix.valvonix.parser.impl.EndScissorBoxRenderer;
import com.valvonix.valvonix.parser.impl.PopMatrixRenderer;
import com.valvonix.valvonix.parser.impl.PushMatrixRenderer;
import com.valvonix.valvonix.parser.impl.RotateRenderer;
import com.valvonix.valvonix.parser.impl.ScaleRenderer;
import com.valvonix.valvonix.parser.impl.ScissorBoxRenderer;
import com.valvonix.valvonix.parser.impl.SetCCFrameRotationRenderer;
import com.valvonix.valvonix.parser.impl.TranslateRenderer;
import com.valvonix.valvonix.tween.Animation;
import com.valvonix.valvonix.tween.AnimationFrame;
import com.valvonix.valvonix.tween.AnimationLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class FrameParser {
    private static final String TAG = "FrameParser";
    
    /**
     * addAudio keeps at most 16 id and volume pairs per frame and ignores any that follow.
     */
    private static final int MAX_SOUNDS = 16;
    private static final int SIZEOF_FLOAT = 4;
    /**
     * With 16 floats of 4 bytes per quad, the buffer holds 650 quads (41600 bytes); an absolute
     * put past that capacity throws.
     */
    private static final int DEFAULT_QUADS_COUNT = 650;
    /**
     * Each operation gets 11 slots; quads keep their crop flag in slot 8, and the P operation gets
     * its buffer offset in slot 10.
     */
    private static final int DEFAULT_OPERATION_ARGUMENTS_COUNT = 11;
    
    /* Each quad holds four vertices, stored interleaved as x, y followed by
     * the texture coordinates of that vertex. */
    public static final int FLOATS_PER_QUAD = 16;

    /**
     * These hold character codes so that they can be compared with parsed chars and used as switch
     * labels.
     */
    private static final int char0 = '0';
	private static final int charA = 'A';
	private static final int charB = 'B';
	private static final int charC = 'C';
	private static final int charD = 'D';
	private static final int charE = 'E';
	private static final int charF = 'F';
	private static final int charG = 'G';
	private static final int charH = 'H';
	private static final int charI = 'I';
	private static final int charK = 'K';
	private static final int charL = 'L';
	private static final int charN = 'N';
	private static final int charO = 'O';
	private static final int charP = 'P';
	private static final int charQ = 'Q';
	private static final int charMinus = '-';
    
    /**
     * Counts the floats written to bufferObject during the current parse, which also makes it the
     * start offset of the next quad; parse resets it to 0.
     */
    private static int bufferObjectCurrentIndex;
    
    /**
     * The pool is keyed by operation index within a frame; pooledArgsInd is the index of the
     * operation being parsed.
     */
    private static SparseArray<float[]> pooledArgs;
    private static int [][] soundsPool = new int[MAX_SOUNDS][2];
    private static int pooledArgsInd;
    /**
     * These are scratch arrays for one quad's four corners, overwritten for every quad.
     */
    private static float [] quadVertexArray;
    private static float [] quadTexCoordArray;
    
    private static FloatBuffer bufferObject;
	
    private static Renderer[] supportedOperations;
    
	static{		
		pooledArgs = new SparseArray<float []>(Frame.DEFAULT_OPERATIONS_COUNT);
		pooledArgsInd = 0;
		quadVertexArray = new float[8];
		quadTexCoordArray = new float[8];		
	    Log.d(TAG, "Initializing...");
	    
		// A direct buffer in native byte order is the form that OpenGL calls can read.
		bufferObject = ByteBuffer.allocateDirect(DEFAULT_QUADS_COUNT * FLOATS_PER_QUAD * SIZEOF_FLOAT)
						.order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		/* Pre-allocating argument arrays for the default operations count */
		for (int i = 0; i < Frame.DEFAULT_OPERATIONS_COUNT; i++) {
			float [] argumentsArray = new float [DEFAULT_OPERATION_ARGUMENTS_COUNT];
			Arrays.fill(argumentsArray, 1.0f);
			pooledArgs.put(i, argumentsArray);
		}
		
		/* Initializing supported operations */
		Renderer quadRen = new DrawQuadCroppedVBORenderer();
		Renderer colRen = new ColorRenderer ();
		// The table is indexed directly by the operation character, so its size is 'Q' + 1;
		// letters given no entry, such as J and M, map to null.
		supportedOperations = new Renderer[charQ + 1];
		supportedOperations['A'] = colRen;
		supportedOperations['B'] = colRen;
		supportedOperations['C'] = new TranslateRenderer();
		supportedOperations['D'] = new RotateRenderer();
		supportedOperations['E'] = new PushMatrixRenderer();
		supportedOperations['F'] = new PopMatrixRenderer();
		supportedOperations['G'] = new ScaleRenderer();
		supportedOperations['H'] = new BindTextureRenderer();
		supportedOperations['I'] = new BlendingModeRenderer();
		supportedOperations['K'] = quadRen;
		supportedOperations['L'] = quadRen;
		supportedOperations['N'] = new ScissorBoxRenderer();
		supportedOperations['O'] = new EndScissorBoxRenderer();
		supportedOperations['P'] = new DrawAnimationFrameRenderer(quadRen);
		supportedOperations['Q'] = new SetCCFrameRotationRenderer();
	}
    
    public static Frame parse(String strFrame) {
        assert strFrame != null;

        // '|' splits the draw operations from the sound cues; without it the whole string is read
        // as draw operations.
        int endColorsInd = strFrame.indexOf("|");
        boolean isSoundFrame = true;
        
        if (-1 == endColorsInd)
        {
        	endColorsInd = strFrame.length();
        	isSoundFrame = false;
        }
        
        assert (0 != endColorsInd);

        Frame frame = new Frame();
        if(isSoundFrame)
        	addAudio(strFrame, endColorsInd, frame);	
        
        int argInd = 0, opArgInd = 0, temp = 0;
        char c;
        char operation = 0;
        int firstOperationArgumentIndex = 0;
        boolean isNegative = false;

        // Both indexes start again from zero for each frame, which reuses the pooled arrays and
        // the buffer from the start.
        pooledArgsInd = 0;
        bufferObjectCurrentIndex = 0;
        
        do {
            c = strFrame.charAt(argInd);
            
            // A digit adds to the running number, so "250" builds 2, then 25, then 250.
            if (Character.isDigit(c)) {
                temp = temp * 10 + (c - char0);
                argInd++;
            } else if ('=' == c) {
                float [] vector = pooledArgs.get(pooledArgsInd);
                float argValue = temp;
                // '=' ends an argument, and values are in thousandths: "1500=" stores 1.5, and
                // after a '-' it stores -1.5.
                vector[opArgInd++] = (isNegative ? -argValue : argValue) / 1000f;
                temp = 0;
                isNegative = false;
                argInd++;
            } else if (0 == operation) {
                operation = c;
                // The letter's position is kept so that a later letter can tell whether any
                // arguments came between the two.
                firstOperationArgumentIndex = argInd++;
                
                // Beyond the 1024 preallocated arrays, a new one is made and stays in the pool for
                // later frames.
                if (pooledArgs.get(pooledArgsInd) == null) {                
	        		float [] vector = new float [DEFAULT_OPERATION_ARGUMENTS_COUNT];
	        		Arrays.fill(vector, 1.0f);
	        		pooledArgs.put(pooledArgsInd, vector);
                }                		
            } else if ('-' == c) {
                isNegative = true;
                argInd++;
            } else {
                /* The next operation letter ends the current operation; it is
                 * not consumed here so it starts the next one. */
                float [] vector = pooledArgs.get(pooledArgsInd);

                // In "C1500=-250E", the E finds arguments after C, so the pending -250 is stored
                // as -0.25 in slot 1; in "EF", the F comes right after E, so E gets all 1.0.
                if (firstOperationArgumentIndex + 1 != argInd) {
                    float argValue = temp;
                    vector[opArgInd++] = (isNegative ? -argValue : argValue) / 1000f;                
                
                    // Unused trailing slots are reset to 1.0 because the array still holds values
                    // from an earlier frame.
                    while (opArgInd < vector.length) {
                        vector[opArgInd++] = 1.0f;
                    }
                } else {
                    Arrays.fill(vector, 1.0f);
                }

                // For K, the fifth argument is the crop flag: it moves to slot 8, and the texture
                // window becomes the whole region, starting at 0,0 with size 1,1.
                if (operation == charK) {
                    vector[8] =  vector[4];        // crop flag is kept in slot 8
                    vector[4] = 0.0f;
                    vector[5] = 0.0f;
                    vector[6] = 1.0f;
                    vector[7] = 1.0f;
                }
                else if (operation == charH) {
                    // Quads later in the same parse take their texture coordinates from the
                    // texture chosen here, since setDrawQuadArgumentsInBuffer reads
                    // Scene.currentTexture().
                    Scene.setCurrentTexture(Scene.getTextureIdFromJS((int)vector[0]));
                }
                else if (operation == charA) {
                    // A gives only the alpha: it moves to slot 3 and the colour is white.
                    vector[3] = vector[0];
                    vector[2] = 1.0f;
                    vector[1] = 1.0f;
                    vector[0] = 1.0f;
                }
                
                appendOperationArgumentsInFrame(frame, operation, vector);
                pooledArgsInd++;

                // The letter that ended the operation is not consumed, so the next pass reads it
                // again as a new operation.
                opArgInd = temp = 0;
                operation = 0;
                isNegative = false;
            }
        } while (argInd < endColorsInd);

        assert argInd == endColorsInd;

        /* Add last operation to frame after while-iteration. */
        appendOperationArgumentsInFrame(frame, operation, pooledArgs.get(pooledArgsInd));
        
        // The size is given in bytes: three quads write 48 floats, which is 192 bytes.
        bufferObject.rewind();
        frame.setCurrentBufferObject(bufferObject, bufferObjectCurrentIndex * SIZEOF_FLOAT);

        return frame;
    }

    private static void addAudio(String strFrame, int endColorsInd, Frame frame)
    {
        // Numbers each end with '-' and alternate between sound id and volume, so "|12-80-5-100-"
        // gives two cues; other characters are skipped, and digits after the last '-' are dropped.
        int argInd = endColorsInd + 1, soundInd = 0, temp = 0;
        char c;
        
        int frame_soundId = -1, frame_volume= -1; 
        
        while(argInd < strFrame.length())
        {
        	c =  strFrame.charAt(argInd++);
        	
        	
            if (Character.isDigit(c)) {
                temp = temp * 10 + (c - char0);
            }
            else if (c =='-'){
            	//save value
            	if(frame_soundId == -1)
            		frame_soundId = temp;
            	else if (frame_volume == -1)
            		frame_volume = temp;
            	
            	// A cue is stored only once both its id and its volume have been read, and the
            	// pair is then cleared for the next cue.
            	if (frame_soundId != -1 && frame_volume != -1) {
            		soundsPool[soundInd][0] = frame_soundId;
            		soundsPool[soundInd][1] = frame_volume;
            		soundInd++;
            		
            		frame_soundId = -1;
            		frame_volume= -1; 
            	}

            	temp = 0;
            	
            	if(soundInd==MAX_SOUNDS)
            		break;
            }
        }

        // The static soundsPool itself is handed over with the count, and the frame reads only
        // that many rows.
        frame.addSoundsOperations(soundsPool, soundInd);
    }
    
    private static void appendOperationArgumentsInFrame(Frame frame,
    		char operation, float[] args) {
        assert args != null;
        
        switch (operation) {
			case charL:
			case charK:
				// The slots hold the quad's position and size, then its texture window as
				// fractions of the current texture region.
				float x = args[0];
				float y = args[1];
				float w = args[2];
				float h = args[3];
				float tX = args[4];
				float tY = args[5];
				float tW = args[6];
				float tH = args[7];
				// A value of 1.0 in slot 8 keeps normal mapping; any other value lets an inverted
				// view mirror the texture.
				boolean ignoreInvertedView = (args[8] != 1.0f);
				
				// Slot 0 is replaced by the float offset where this quad's vertex data begins, so
				// a frame's third quad gets 32.
				args[0] = bufferObjectCurrentIndex;
				setDrawQuadArgumentsInBuffer(x, y, w, h, tX, tY, tW, tH, ignoreInvertedView);
				break;
			case charP:
                // Slot 0 picks the animation, slot 1 the frame, slot 4 the scale and slot 6 the
                // sprite map, less 2. An unset slot 6 of 1.0 therefore gives -1, which means no
                // remapping.
                Animation anim = Scene.getAnimation((int)args[0]);
                int frameNumber =  (int)args[1];
                float drawScale = args[4];
                int spriteMapId = (int)args[6] -2;
                // The offset is recorded before any layer quad is written, so it points at the
                // first of them.
                args[10] = bufferObjectCurrentIndex;
                setDrawAnimationFrameArgumentsInBuffer(anim, spriteMapId, frameNumber, drawScale);
                break;
		}
        // The renderer is looked up by letter, and the Frame keeps the pooled array itself rather
        // than a copy of it.
        frame.addDrawOperation(pooledArgsInd, supportedOperations[operation], args);
    }
    
    private static void setDrawQuadArgumentsInBuffer(float x, float y,
    		float w, float h, float tX, float tY, float tW, float tH,
    		boolean ignoreInvertedView) {

        // The corners are written in the order top-left, top-right, bottom-left and bottom-right,
        // relative to x and y.
        quadVertexArray[0] = x;
        quadVertexArray[1] = y;

        quadVertexArray[2] = x + w;
        quadVertexArray[3] = y;

        quadVertexArray[4] = x;
        quadVertexArray[5] = y + h;

        quadVertexArray[6] = x + w;
        quadVertexArray[7] = y + h;
              
        Texture texture = Scene.currentTexture();

        // With no current texture, the texture coordinates from the previous quad are reused
        // unchanged.
        if (texture != null) {
            float lowTX = 0;
            float highTX = tW;

            // Swapping the low and high offsets mirrors the texture horizontally.
            if(Scene.isViewInverted() && ignoreInvertedView) {
            	lowTX = tW;
            	highTX = 0;
            }
            
            // texCoords[0] and [1] are the region's corner, and [4] and [5] its opposite corner;
            // with texCoords[0] = 0.5, texCoords[4] = 0.75, tX = 0.5 and tW = 0.5, u runs from
            // 0.625 to 0.75.
            float textureWidth = texture.texCoords[4] - texture.texCoords[0];
            float textureHeight = texture.texCoords[5] - texture.texCoords[1];
                                	                                	
            quadTexCoordArray[0] = texture.texCoords[0] + (tX + lowTX) * textureWidth;
            quadTexCoordArray[1] = texture.texCoords[1] + tY * textureHeight;

            quadTexCoordArray[2] = texture.texCoords[0] + (tX + highTX) * textureWidth;
            quadTexCoordArray[3] = texture.texCoords[1] + tY * textureHeight;

            quadTexCoordArray[4] = texture.texCoords[0] + (tX + lowTX) * textureWidth;
            quadTexCoordArray[5] = texture.texCoords[1] + (tY + tH) * textureHeight;

            quadTexCoordArray[6] = texture.texCoords[0] + (tX + highTX) * textureWidth;
            quadTexCoordArray[7] = texture.texCoords[1] + (tY + tH) * textureHeight;
        }

        // Each vertex takes four floats, x, y, u and v, so i = 0, 2, 4 and 6 write at offsets 0,
        // 4, 8 and 12 from the quad's start.
        for (int i = 0; i < 8; i += 2) {
            bufferObject.put(bufferObjectCurrentIndex + i * 2, quadVertexArray[i]);
            bufferObject.put(bufferObjectCurrentIndex + i * 2 + 1, quadVertexArray[i + 1]);
            bufferObject.put(bufferObjectCurrentIndex + i * 2 + 2, quadTexCoordArray[i]);
            bufferObject.put(bufferObjectCurrentIndex + i * 2 + 3, quadTexCoordArray[i + 1]);
        }

        bufferObjectCurrentIndex += FLOATS_PER_QUAD;     
    }
    
    private static void setDrawAnimationFrameArgumentsInBuffer(Animation animation, int spriteMapId, int frameNumber, float drawScale) {
    	// A frame past the end writes no quads, although the caller has already stored the buffer
    	// offset.
    	if (frameNumber >= animation.getTotalFrames()) {
    		Log.e("Botworld", "Too short tween detected - aborting draw!");
    		return;
    	}
    	
    	// Layers are written from last to first, and each visible layer adds one quad.
    	for(int i = animation.layers.length - 1; i >= 0; i--) {
    		AnimationLayer layer = animation.layers[i];
    		
    		if (layer.isHidden()) continue;
    		
    		AnimationFrame frame = layer.isCodeControlled() ? layer.computeCodeControlledFrame(frameNumber) :
    				layer.getFrame(frameNumber);
    		
    		// The export-to-game factor is combined with the caller's scale, the animation's scale
    		// and the frame's scale.
    		float scaleX = drawScale * Animation.FLASH_TO_GAME_SCALE * animation.scaleX * frame.scaleX;
    		float scaleY = drawScale * Animation.FLASH_TO_GAME_SCALE * animation.scaleY * frame.scaleY;
    		float w = frame.width * scaleX;
    		float h = frame.height * scaleY;
    		float pivotx = frame.pivotX * scaleX;
    		float pivoty = frame.pivotY * scaleY;
    		
    		// A frame with no texture leaves the previous current texture in place, and its quad
    		// is still written.
    		if (frame.texId != -1) {
    			int texId = frame.texId;
    			
    			if (spriteMapId >-1) {
    		    	int newtexId = Scene.getSpriteMappingFor(spriteMapId, frame.texId);
    		    	// The sprite map swaps the frame's texture only when it returns a mapping; -1
    		    	// keeps the original.
    		    	if (newtexId > -1 ) {
    		    		texId = newtexId;    		    		
    		    	}
    			}

				Scene.setCurrentTexture(texId);
    		} else {
    			Log.e("Botworld", "No texture for " + frame.spriteName);
    		}
    		// The quad is placed so that the layer's pivot sits at the origin, and it uses the
    		// full texture region.
    		setDrawQuadArgumentsInBuffer(-pivotx, -pivoty, w , h , 0, 0, 1, 1, false);
    	}
    }    
}
