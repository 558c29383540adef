/*
 * Holds one frame's draw operations and sound cues as FrameParser builds them, and replays them.
 * Each renderer and its argument array share the same operation index. draw uploads the frame's
 * vertex data and then runs each renderer in index order, and play then sounds the cues. The
 * arrays and the buffer come from the parser's static pools, so a frame's data holds only until
 * the next parse.
 */
package com.dalsarix.roborangers;

import android.util.Log;
import android.util.SparseArray;

import com.valvonix.valvonix.parser.Renderer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/*
 * Object representing set of draw operations to draw single frame
 */
public class Frame {
    static final int DEFAULT_OPERATIONS_COUNT = 1024;

    private int soundsNum;
    /**
     * Each row is one cue: column 0 is the sound id and column 1 is the volume in percent; only
     * the first soundsNum rows are used.
     */
    private int[][] sounds;

    private final List<Renderer> renderers;
    private final SparseArray<float[]> renderArguments;

    private int bufferObjectBytesSize;
    private FloatBuffer bufferObject;

    public Frame() {
        renderers = new ArrayList<Renderer>(DEFAULT_OPERATIONS_COUNT);
        renderArguments = new SparseArray<float[]>(DEFAULT_OPERATIONS_COUNT);
    }

    public boolean addDrawOperation(int operationCounter,
                                    Renderer defaultRenderer, float[] operationArguments) {
        	renderArguments.put(operationCounter, operationArguments);
        	// List insertion at an index needs operationCounter to be at most the current size, so
        	// operations must arrive as 0, 1, 2 and so on, as the parser adds them.
        	renderers.add(operationCounter, defaultRenderer);
        return true;
    }

    public boolean addSoundsOperations(int [][] sounds, int soundsNum)
    {
    	this.sounds = sounds;
    	this.soundsNum= soundsNum;
    	return true;
    }
    
    public void setCurrentBufferObject(FloatBuffer bufferObject, int size)
    {
    	this.bufferObject = bufferObject;
    	bufferObjectBytesSize = size;
    }
    
    /*
     * plays sound and draw frame
     */
    public void play(GL10 gl, AudioControl audioCtl)
    {
    	draw(gl);
    	playSounds(audioCtl);
    }
    
    public void draw(GL10 gl) {
        assert gl != null;

        // Buffer objects need OpenGL ES 1.1; without it the frame is not drawn at all.
        if (!(gl instanceof GL11)) {
            Log.e(getClass().getName(), "open gl 1.1 is not supported on this device");
            return;
        }

        GL11 gl11 = (GL11) gl;

        // The vertex data goes to whichever array buffer is bound at that moment, and
        // bufferObjectBytesSize counts bytes, not floats.
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, bufferObjectBytesSize, bufferObject, GL11.GL_DYNAMIC_DRAW);
        
        for (int count = 0; count < renderers.size(); count++) {
            renderers.get(count).execute(gl, renderArguments.get(count));
        }
    }
    
    public void playSounds(AudioControl audioCtl)
    {                
    	if(sounds != null)
        {
	        for(int i=0;i<soundsNum;i++ )
	        {
	        	// A zero volume skips the cue; otherwise the percent becomes a fraction, so a
	        	// volume of 80 plays at 0.8f.
	        	if(sounds[i][1] != 0)
	        		audioCtl.playSound(sounds[i][0],(float)sounds[i][1]/100);
	        }
        }
    }
}
