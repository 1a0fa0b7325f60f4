package id.saku.money;

/**
 * What the snapshot widget shows: the all-time balance, today's and this week's spending, and the
 * budget left in this month's pockets.
 */
public final class MonthlySummary {
    private final long total;
    private final long todayTotal;
    private final long weekTotal;
    private final long budgetRemaining;

    public MonthlySummary(long total, long todayTotal, long weekTotal, long budgetRemaining) {
        this.total = total;
        this.todayTotal = todayTotal;
        this.weekTotal = weekTotal;
        this.budgetRemaining = budgetRemaining;
    }

    public final long getTotal() {
        return this.total;
    }

    public final long getTodayTotal() {
        return this.todayTotal;
    }

    public final long getWeekTotal() {
        return this.weekTotal;
    }

    public final long getBudgetRemaining() {
        return this.budgetRemaining;
    }
}
