package app.log;

public interface LoggerApi {

}
