/*
 * Event carrying one int position, set at construction and read through getPosition.
 */
package co.ixtara.reader.events;

public class UpdatePositionEvent {
    int position;

    public UpdatePositionEvent(int position){
        this.position=position;
    }
    public int getPosition(){
        return this.position;
    }
}
