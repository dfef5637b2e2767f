/*
 * A plain list of passages that adds nothing to ArrayList.
 */
package lib.shared.app.scripture.model.passage;

import java.util.ArrayList;

public class Passages extends ArrayList<Passage>
{
}
