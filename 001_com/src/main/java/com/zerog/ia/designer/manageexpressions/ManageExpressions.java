/*
 * Keeps the list of Expression objects, with a shared instance created when the class loads and
 * returned by getInstance. Lookup, existence checks and removal all match by expression ID
 * ignoring case, while the duplicate-name check compares IDs and names exactly. getExpressions and
 * getAllExpressions return the stored vector itself, so callers editing it change the shared list.
 */
package com.zerog.ia.designer.manageexpressions;

import com.zerog.ia.script.AbstractScriptObject;

import java.util.Iterator;
import java.util.Vector;

public class ManageExpressions extends AbstractScriptObject {
	private Vector<Expression> expressions = new Vector<Expression>();
	private static ManageExpressions instance = new ManageExpressions();

	public static ManageExpressions getInstance() {
		return instance;
	}

	public Vector<Expression> getExpressions() {
		return this.expressions;
	}

	public void setExpressions(Vector<Expression> expressions) {
		this.expressions = expressions;
	}
	
	public boolean addExpression(Expression expression) {
		return this.expressions.add(expression);
	}
	
	public boolean addAllExpressions(Vector<Expression> expressions) {
		return this.expressions.addAll(expressions);
	}
	
	/**
	 * Removes the first expression whose ID matches exp's ID ignoring case and returns true; a
	 * null exp, no match or any exception gives false. Returning straight after remove(index)
	 * keeps the iterator from being used after the change.
	 */
	public boolean removeExpression(Expression exp) {
		boolean removed = false;
		try {

			if (exp != null) 
			{
				Iterator itr = expressions.iterator();
				int index =0;
				while (itr.hasNext()) 
				{
					Expression tmp = (Expression) itr.next();
					if (exp.getExpressionID().equalsIgnoreCase(tmp.getExpressionID())) 
					{
						expressions.remove(index);
						return true;
					}
					index++;
				}
			}
			return removed;
		}
		catch(Exception e){
			return removed;
		}
	}
	
	public Vector<Expression> getAllExpressions() {
		return this.expressions;
	}
	
	public boolean isExpressionExist(Expression exp) {
        boolean result = false;
        if (exp != null) {
            Iterator itr = this.expressions.iterator();
            while (itr.hasNext()) {
                Expression tmp = (Expression) itr.next();
                if (exp.getExpressionID().equalsIgnoreCase(tmp.getExpressionID())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
	
	 /**
	  * Both IDs are trimmed before the case-insensitive compare, so " RX12" finds "rx12"; a null
	  * ID or no match returns null.
	  */
	 public Expression getExpressionByID(String expressionID) {
	        Expression item = null;
	        if (expressionID!=null) {
	            Iterator itr = this.expressions.iterator();
	            while (itr.hasNext()) {
	                Expression tmp = (Expression) itr.next();
	                if ((expressionID != null) && (expressionID.trim()
	                    .equalsIgnoreCase(tmp.getExpressionID().trim()))) {
	                    item = tmp;
	                    break;
	                }
	            }
	        }
	        return item;
	    }
	
	 /**
	  * True when an expression with a different ID, compared exactly, has the same name with case
	  * counted. Example: RX1 named "Main" is a duplicate if RX2 is also "Main", but not if the
	  * only other "Main" is RX1 itself or the other name is "main".
	  */
	 public boolean hasDuplicateExpressionName(Expression expression) {
	        boolean isDup = false;
	        for (Iterator<Expression> expressionIterator = this.expressions.iterator(); expressionIterator
	            .hasNext();) {
	            Expression exp = expressionIterator.next();
	            if ((!expression.getExpressionID().equals(exp.getExpressionID()))
	                && 
	                (expression.getExpressionName().equals(exp.getExpressionName()))) {
	                isDup = true;
	                break;
	            }
	        }
	        return isDup;
	    }

	 public void removeAllExpression()
	 {
		this.expressions.removeAllElements();
	 }
}
