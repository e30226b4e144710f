/*
 * Lets the user turn and move an X3D view by mouse drag or arrow keys, acting on an X3D browser
 * applet found on the same page. A background loop attaches to that browser. It reads a viewpoint
 * node's position and rotation and a target node's position and rotation, then registers for
 * mouse, key and browser events. Drag deltas gathered by the AWT handler are applied by applyDrag
 * from the event handlers, the loop and browser events, so those entry points synchronize on the
 * applet. With control held or alwaysRotate set, vertical drag moves the target within a distance
 * band; other drag rotates the viewpoint, written back as axis-angle.
 */
import java.applet.Applet;
import java.awt.Event;
import java.util.Enumeration;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

public class examine extends Applet implements Runnable, EventObserver {
	private Thread thread;
    private Browser browser;
    /**
     * ready becomes true once loadTarget has read both nodes; dragging stays true from press to
     * release, so the loop and browser events keep applying the current deltas.
     */
    private boolean ready, dragging, alwaysRotate,controlDown;
    /**
     * dragDx and dragDy are pixel deltas added up since the press; minDistance and maxDistance are
     * exclusive bounds on the viewpoint-to-target distance a vertical drag may produce.
     */
    private int minDistance,maxDistance,lastX,lastY,dragDx,dragDy;
    /**
     * viewDistance is a virtual distance in pixels that turns drag length into an angle, so a
     * larger value turns more slowly.
     */
    private float speed,scale,viewDistance; 
    /**
     * The 12-element arrays hold a row-major 3x3 rotation in 0..8 and a translation row in 9..11;
     * offset is the viewpoint position minus the target position, set when the target is read.
     */
    private float[] newPosition=new float[3],position=new float[3],rotation=new float[4],
    offset=new float[3], targetPosition=new float[3], targetRotation=new float[3],
    orientation=new float[12],tmpA=new float[12],tmpB=new float[12],
    dragRotation=new float[12],orientationInverse=new float[12],result=new float[12],
    rotationMatrix=new float[12];
    private Node targetNode,viewNode;
    private Field targetPositionField,targetRotationField,rotationField,positionField;
    
    public examine(){
    	ready=false;
        dragging = false; controlDown=false;alwaysRotate=false;
        scale=1.0f;speed=1.0f;
        minDistance=4;
        maxDistance=10;
        viewDistance=100.0f; // Standard viewDistance
    }
    
    public void init(){
    	String key=decrypt("");
    	if (this.getParameter(key)!=null){
        	// viewDistance is 1000 divided by speed: speed 2 gives 500, and speed 10 gives 100,
        	// matching the constructor default.
        	speed=new Float(this.getParameter(key)).floatValue();
        	viewDistance=1.0f/speed*1000f;
        }
        key=decrypt("");
    	if (this.getParameter(key)!=null)
    		scale=new Float(this.getParameter(key)).floatValue()/100;
        // The distance bounds must be whole numbers; any other text throws NumberFormatException
        // out of init.
        key=decrypt("");
    	if (this.getParameter(key)!=null){
    		minDistance=new Integer(this.getParameter(key)).intValue();
        }
        key=decrypt("");
    	if (this.getParameter(key)!=null){
        	maxDistance=new Integer(this.getParameter(key)).intValue();
        }
        key=decrypt("");
        String alwaysRotateValue=this.getParameter(key);
        if (alwaysRotateValue!=null && alwaysRotateValue.toLowerCase().equals("")){
        	alwaysRotate=true;
        }
    }
    
    public void start() { 
 	   // The null check keeps a repeated start from creating a second loop thread.
 	   if (thread==null){
 		   thread = new Thread(this);
 		   thread.setPriority(Thread.MAX_PRIORITY);
 		   thread.start();
 	   }
    }
        
    public void stop(){
 	   if (thread!=null){
 		  thread.stop();
 		  // Clearing thread ends the run loop, and clearing ready makes the loop reload both nodes
 		  // after the next start.
 		  thread=null; ready=false;
 	   }
    }

    public void destroy(){
        if (browser!=null){
            // Unregistering stops the browser from calling back into this applet after teardown.
            browser.removeAWTObserver(this);
            browser.removeBrowserObserver(this);
        }
        browser=null;
        super.destroy();
    }
    
    private synchronized void applyDrag(){
        if (!ready || browser==null) return;  // no target loaded yet, or the world was replaced
        // If the browser property now names a different target node, the cached target fields,
        // offset and orientation are read again first.
        if (!targetNode.getName().equals(((Node)browser.getProperty(decrypt(""))).getName()))
            readTarget();
        // Returning on a zero delta also keeps dragRotationMatrix from dividing by a zero drag
        // length.
        if ((dragDx==0 && dragDy==0)) return;
        if (controlDown || alwaysRotate){
        	// Example: target (0,0,0), viewpoint (0,0,10), scale 0.05, dragDy -2 gives newPosition
        	// (0,0,1) at distance 9, which lies within the default band 4..10 and is accepted;
        	// dragDy 2 gives distance 11 and is rejected.
        	newPosition[0]=targetPosition[0]-offset[0]*(dragDy*scale);
        	newPosition[1]=targetPosition[1]-offset[1]*(dragDy*scale);
        	newPosition[2]=targetPosition[2]-offset[2]*(dragDy*scale);
        	float dist=(float)Math.sqrt((position[0]-newPosition[0])*(position[0]-newPosition[0])+(position[1]-newPosition[1])*(position[1]-newPosition[1])+(position[2]-newPosition[2])*(position[2]-newPosition[2]));
        	if (dist>minDistance && dist < maxDistance){  // Abstands-Korrektur
        		targetPositionField.setValueFloatArray(0, -1, newPosition);
        		System.arraycopy(newPosition, 0, targetPosition, 0, 3);  // the next step goes on from here
        	}
        	// Vertical drag is used up here, so in this mode only horizontal drag rotates; offset
        	// is not recomputed, so later steps keep the same direction.
        	dragDy = 0;
        }
        if (!(dragDx==0 && dragDy==0)){
	        // Blickrichtungs-Korrektur links-recht, auf-ab
	        rotation=rotationField.getValueFloatArray(0, -1);
	        axisAngleMatrix(rotation[0],rotation[1],rotation[2],rotation[3],rotationMatrix);  // Rotationsmatrix berechnen
	        dragRotationMatrix(dragDx,dragDy,dragRotation);
	        // Together the three products give result = V·O·D·O⁻¹: the drag rotation D, taken in
	        // the target's frame O, is applied after the current view rotation V.
	        multiplyAffine(rotationMatrix, orientation, tmpB);   // V (view)
	        multiplyAffine(tmpB, dragRotation, tmpA);            // D (drag)
	        multiplyAffine(tmpA, orientationInverse, result);    // vT
	
	        // Converts result back to axis-angle: the angle comes from the trace and the axis from
	        // the antisymmetric part over 2·sin. An identity result has trace 3, so a is 0 and
	        // aSin is 0.
	        float aSin,a = (float) Math.acos( (result[0] + result[4] + result[8] -1.0f) / 2.0);
	        aSin = (float) Math.sin(a);
	        aSin *= 2.0f;
	        // When the sine is exactly zero the axis cannot be derived, so the field is left
	        // unchanged.
	        if (aSin!=0){
		        rotation[0] = (result[5] - result[7]) / aSin;
		        rotation[1] = (result[6] - result[2]) / aSin;
		        rotation[2] = (result[1] - result[3]) / aSin;
		        rotation[3] = a;
	            rotationField.setValueFloatArray(0, -1, rotation);
	        }
        }
    }

    /**
     * Builds the rotation for angle -spin about the normalized axis, filling only entries 0..8; a
     * near-zero axis gives the identity.
     */
    private void axisAngleMatrix(float x, float y, float z, float spin, float[] matrix) {
        // axis-angle to orientation matrix  -> X3D
        float len = (float) Math.sqrt( x*x +y*y + z*z );
        if (len < 0.00000001) {
            matrix[0] = 1.0f; matrix[1] = 0.0f; matrix[2] = 0.0f;
            matrix[3] = 0.0f; matrix[4] = 1.0f; matrix[5] = 0.0f;
            matrix[6] = 0.0f; matrix[7] = 0.0f; matrix[8] = 1.0f;
            return;
        }
        float inv = 1.0f / len;
        x *= inv; y *= inv; z *= inv;
        float vt = 1.0f - (float) Math.cos(-spin);
        float sp = (float) Math.sin(-spin);
        float cs = (float) Math.cos(-spin);
        float xz = x * z;
        float xy = x * y;
        float yz = y * z;
        matrix[0] = vt * x * x + cs ;
        matrix[1] = vt * xy  - sp * z;
        matrix[2] = vt * xz +  sp * y;
        matrix[3] = vt * xy + sp * z;
        matrix[4] = vt * y * y + cs ;
        matrix[5] = vt * yz  - sp * x;
        matrix[6] = vt * xz  - sp * y;
        matrix[7] = vt * yz  + sp * x;
        matrix[8] = vt * z * z + cs ;
    }
    
    /**
     * Computes out = A·B for row vectors: A's translation row is rotated by B and B's translation
     * is added. All inputs are copied to locals first, so out may be the same array as A or B.
     */
    private final void multiplyAffine (float[] A, float[] B, float[] out) {  //rotAngle & position Multiplikation
        // layout: 3x3 rotation in [0..8] (row-major), translation in [9..11]
        float a00 = A[0], a01 = A[1], a02 = A[2];
        float a10 = A[3], a11 = A[4], a12 = A[5];
        float a20 = A[6], a21 = A[7], a22 = A[8];
        float a30 = A[9], a31 = A[10], a32 = A[11];
        float b00 = B[0], b01 = B[1], b02 = B[2];
        float b10 = B[3], b11 = B[4], b12 = B[5];
        float b20 = B[6], b21 = B[7], b22 = B[8];
        float b30 = B[9], b31 = B[10], b32 = B[11];
        out[0] = a00*b00+a01*b10+a02*b20;
        out[1] = a00*b01+a01*b11+a02*b21;
        out[2] = a00*b02+a01*b12+a02*b22;
        out[3] = a10*b00+a11*b10+a12*b20;
        out[4] = a10*b01+a11*b11+a12*b21;
        out[5] = a10*b02+a11*b12+a12*b22;
        out[6] = a20*b00+a21*b10+a22*b20;
        out[7] = a20*b01+a21*b11+a22*b21;
        out[8] = a20*b02+a21*b12+a22*b22;
        out[9] = a30*b00+a31*b10+a32*b20 + b30;
        out[10] = a30*b01+a31*b11+a32*b21 + b31;
        out[11] = a30*b02+a31*b12+a32*b22 + b32;
    }
    
    /**
     * The transpose inverts the rotation only when it is orthonormal, as axisAngleMatrix builds
     * it; orientation's translation is never written and stays zero.
     */
    private final void invertAffine(float[] source, float[] inverse) {
        // transposes the rotation part and negates the translation
        float m00 = source[0];
        float m01 = source[1];
        float m02 = source[2];
        float m10 = source[3];
        float m11 = source[4];
        float m12 = source[5];
        float m20 = source[6];
        float m21 = source[7];
        float m22 = source[8];
        float t0 = source[9];
        float t1 = source[10];
        float t2 = source[11];
        inverse[0] = m00;
        inverse[1] = m10;
        inverse[2] = m20;
        inverse[3] = m01;
        inverse[4] = m11;
        inverse[5] = m21;
        inverse[6] = m02;
        inverse[7] = m12;
        inverse[8] = m22;
        inverse[9] = -t0;
        inverse[10] = -t1;
        inverse[11] = -t2;
    }
    
    private boolean readTarget(){ 
    	// liest im X3D-Node.Name die Startposition des Navigators, und daraus die Winkelverschiebung gegenüber der aktuellen Blickrichtung
      try{	
        // A missing node or field, or a short array, throws here and is reported as false.
        targetNode =(Node) browser.getProperty(decrypt(""));
        targetPositionField=targetNode.getField(decrypt(""));
        targetRotationField=targetNode.getField(decrypt(""));
        targetPosition=targetPositionField.getValueFloatArray(0, -1);
        // Uses the viewpoint position stored by loadTarget, not a freshly read one, even when
        // applyDrag calls this again.
        for (int i=0;i<3;i++) offset[i]=position[i]-targetPosition[i];
        targetRotation=targetRotationField.getValueFloatArray(0, -1);
        // The angle is negated because axisAngleMatrix negates it again, so orientation is the
        // target's rotation itself.
        axisAngleMatrix(targetRotation[0],targetRotation[1],targetRotation[2],-targetRotation[3],orientation);  // Rotationsmatrix berechnen
        invertAffine(orientation, orientationInverse);
      	return true;
      }catch(Exception e){
    	 return false;
      }
    }

    /**
     * Reads the viewpoint, then the target, and registers the observers last, so callbacks begin
     * only once every field is set; on false, ready stays false and the run loop retries.
     */
    private synchronized boolean loadTarget(){
        if (browser !=null){
        	try{
	            viewNode = browser.getNode(decrypt(""));
	            positionField = viewNode.getField(decrypt(""));
	            rotationField = viewNode.getField(decrypt(""));
	            position=positionField.getValueFloatArray(0, -1);
	            rotation=rotationField.getValueFloatArray(0, -1);
        	}catch(Exception e){  return false; }
        	System.out.println(decrypt(""));
        	if (!readTarget()) return false;
            browser.addAWTObserver(this);
            browser.addBrowserObserver(this);
    	  	return true;
        }
        return false;
    }

    /**
     * X3D
     */
    public synchronized boolean connectX3d() {
    	String key="";
    	System.out.println(decrypt(key));
    	try{
            // Applets that are not a Browser fail the cast, and the inner catch moves on to the
            // next; if none is taken, false is returned and the loop retries after 30 ms.
            Enumeration<Applet> applets = getAppletContext().getApplets(); // Liste aller eingebundenen Applets
            if (applets!=null){
                while (applets.hasMoreElements()) {
                	try{
                		Browser candidate = (Browser) applets.nextElement();  // then take the X3D one
		                if (decrypt(key)!=null) {
		                    System.out.println(decrypt("") + (String) candidate.getProperty(decrypt("")));
		                    browser = candidate;
		                    return true;
		                }
                	}catch(Exception e){}
                }
                return false;
            }
    	}catch(Exception e){ System.out.println(e.toString());
	    	browser = null;
    	}
    	return false;
    }

    /**
     * EventObserver
     * world change: drop the browser so it is reconnected; finished frame: continue an active drag
     */
    public synchronized boolean onEvent(int eventType, Object eventSrc, Object data) { // Welt-Events
        // Type 5 drops the browser and clears ready, so the run loop reconnects and reloads both
        // nodes; type 7 repeats the current drag step.
        switch (eventType) {
	        case 5:
	            ready=false;
	            browser=null;
	            break;
	        case 7:
	            if (dragging) applyDrag();  // call updates from here
	        	break;
        }
        return false;
    }

    public synchronized boolean onEvent(java.awt.Event e) {  // AWT-Events
        switch (e.id) {
        case Event.MOUSE_DOWN:
            dragging = true;
            // The press point becomes the reference, so the first drag delta is measured from it.
            lastX = e.x;
            lastY = e.y;
            break;
        case Event.MOUSE_UP:
            dragging = false;
            dragDx = 0;
            dragDy = 0;
            break;
        case Event.MOUSE_DRAG:
            // Dragging right gives a negative dx and dragging down a positive dy. Rotation does
            // not clear these sums, so a held drag keeps turning at the summed rate on every tick
            // and event until release.
            dragDx += lastX - e.x;
            dragDy += e.y - lastY;
            lastX = e.x;
            lastY = e.y;
            applyDrag();  // call updates from here
            break;
        case Event.KEY_ACTION:
            // Arrow keys set a fixed step of 5 and mark dragging, so the step repeats each tick
            // until release; another arrow overwrites only its own axis.
            dragging = true;
            switch (e.key) {
            case Event.LEFT:
                dragDx = 5;
                break;
            case Event.RIGHT:
                dragDx = -5;
                break;
            case Event.UP:
                dragDy = -5;
                break;
            case Event.DOWN:
                dragDy = 5;
                break;
            }
            applyDrag();  // call updates from here
            break;
        case Event.KEY_ACTION_RELEASE:
            dragging = false; dragDx=0; dragDy=0;
            break;
        }
        // This is read after the switch, so the applyDrag calls above see the control state of the
        // previous event.
        controlDown=e.controlDown();
        return false;
    }
    
    /**
     * Rotates by atan(dragLength/viewDistance) about an axis in the x-y plane perpendicular to
     * (dx, dy); translation stays zero. Example: dx 3, dy 4 and viewDistance 100 give length 5,
     * cosA ≈ 0.9988 and sinA ≈ 0.0499, about 2.9 degrees.
     */
    private void dragRotationMatrix(int dx, int dy, float[] dragM) {
    	float[] dragMatrix = new float[12];
        float dragLength = (float) Math.sqrt(dx*dx+dy*dy);
        float d = (float) Math.sqrt(viewDistance*viewDistance+dragLength*dragLength);
        float cosA = viewDistance/d;
        float sinA = dragLength/d;   	
    	dragMatrix[0] = cosA + (dy/dragLength)*(dy/dragLength)*(1-cosA);
    	dragMatrix[1] = ((-dx/dragLength)*(dy/dragLength))*(1-cosA);
   	    dragMatrix[2] = (dx/dragLength)*sinA;
	    dragMatrix[3] = ((-dx/dragLength)*(dy/dragLength))*(1-cosA);
    	dragMatrix[4] = cosA + (dx/dragLength)*(dx/dragLength)*(1-cosA);
    	dragMatrix[5] = (dy/dragLength)*sinA;
    	dragMatrix[6] = (-dx/dragLength)*sinA;
    	dragMatrix[7] = (-dy/dragLength)*sinA;
    	dragMatrix[8] = cosA;
        System.arraycopy(dragMatrix, 0, dragM, 0, 12);
   }    
    
    /**
     * Subtracts the key characters cyclically from each character and adds 127 to any result of
     * zero or less.
     */
    private static String decrypt(String src) {
        char[] tmp = src.toCharArray();
        char[] lic = "".toCharArray();
        for (int i=0, n=tmp.length, c=lic.length; i<n; ++i) {
          int v = tmp[i] - lic[i%c];
          if (v<=0) v+=127;
          tmp[i] = (char) v;
        }
        return new String(tmp);
       }

   public void run(){
       // The loop runs every 30 ms until stop sets thread to null.
       while (thread!=null) {
    	   if (browser ==null) {
	    	   connectX3d();
	    	}
	    	try{ Thread.sleep(30L);
		    }catch(InterruptedException e){
		    	System.out.println(e.toString());
		    	stop(); 
		    }
		    // A failed load leaves ready false, so it is retried each tick until both nodes can be
		    // read.
		    if (!ready && browser !=null) ready=loadTarget();
		    // Keeps a held drag or key step turning on each tick, besides the browser events.
		    if (dragging) applyDrag();  // call updates from here
       }
	}

}
