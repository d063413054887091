package com.udojava.evalex;

/**
 * Base for lazy operators that keeps only the token, the precedence and the associativity, and
 * returns them through the getters. Precedence defaults to 0 and associativity to right.
 */
public abstract class AbstractLazyOperator implements LazyOperator {

    /**
     * The operators precedence.
     */
    protected int precedence = 0;
    /**
     * Is this operator left-associative?
     */
    protected boolean leftAssoc = false;
    /**
     * The operator token.
     */
    protected String oper;

    /**
     * Creates a new operator.
     *
     * @param oper         The operator.
     * @param precedence   The operator precedence.
     * @param leftAssoc    <code>true</code> if the operator is left associative, <code>false</code> if it is right associative.
     * @param expressionImpl Not used.
     */
    protected AbstractLazyOperator(String oper, int precedence, boolean leftAssoc, boolean expressionImpl) {
        // The expressionImpl flag is never read, so this constructor sets exactly the same three
        // fields as the three-argument one.
        this.oper = oper;
        this.precedence = precedence;
        this.leftAssoc = leftAssoc;
    }

    /**
     * Creates a new operator.
     *
     * @param oper       The operator.
     * @param precedence The operator precedence.
     * @param leftAssoc  <code>true</code> if the operator is left associative, else <code>false</code>.
     */
    protected AbstractLazyOperator(String oper, int precedence, boolean leftAssoc) {
        this.oper = oper;
        this.precedence = precedence;
        this.leftAssoc = leftAssoc;
    }

    /**
     * Gets the operator token.
     *
     * @return The operator token.
     */
    @Override
    public String getOper() {
        return oper;
    }

    /**
     * Gets the operator precedence.
     *
     * @return The precedence.
     */
    @Override
    public int getPrecedence() {
        return precedence;
    }

    /**
     * Is this a left-associative operator?
     *
     * @return <code>true</code> if the operator is left-associative, else <code>false</code>.
     */
    @Override
    public boolean isLeftAssoc() {
        return leftAssoc;
    }
}
